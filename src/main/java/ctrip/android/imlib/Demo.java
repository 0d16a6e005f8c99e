/*
 * Holds one static method whose body is empty.
 */
package ctrip.android.imlib;

public class Demo {

    public static void demo(){
    }
}

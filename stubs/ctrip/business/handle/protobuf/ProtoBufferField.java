/* Stand-in for the host app's ctrip.business.handle.protobuf.ProtoBufferField (not part of this module): the field annotation of the host's protobuf models, kept at run time with its label, tag and type. */
package ctrip.business.handle.protobuf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ProtoBufferField {

    enum Label {OPTIONAL}

    enum Datatype {STRING, INT32}

    Label label();

    int tag();

    Datatype type();
}

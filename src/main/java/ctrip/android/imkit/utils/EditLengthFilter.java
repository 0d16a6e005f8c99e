/*
 * InputFilter that caps text at a weighted length of MAX_EN, where each character in the CJK
 * ideograph range of regEx counts twice and every other character once. filter weighs the text
 * kept outside the edited range plus the inserted text and trims the insertion to whatever room
 * remains.
 */
package ctrip.android.imkit.utils;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditLengthFilter implements InputFilter {
    String regEx="[\\u4e00-\\u9fa5]";
    int MAX_EN;

    public EditLengthFilter(int max_en) {
        MAX_EN = max_en;
    }

    @Override
    public CharSequence filter(
            CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        //dest:当前已输入文字, source:源文字,中文占2个,英文占一个

        int dindex=stringCharLength(dest.toString())-stringCharLength(dest.subSequence(dstart, dend).toString());
        int sindex=stringCharLength(source.toString());

        //整个双向字符长度不能超过MAX_EN,把超出的部分截断
        if (dindex+sindex >= MAX_EN) {
            int lastCount = MAX_EN -dindex;
            source=sub30Char(source.toString(), sindex,lastCount);
        }
        return source;

    }
    private int getChineseCount(String str) {
        int count = 0;
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        while (m.find()) {
            for (int i = 0; i <= m.groupCount(); i++) {
                count = count + 1;
            }
        }
        return count;

    }
    /**
     * First cuts to leftCount characters, which is safe because weight is never below length, then
     * removes one trailing character at a time until the weight fits.
     */
    private String sub30Char(String data, int maxCount, int leftCount){
        try{
            if(leftCount>0){
                if(maxCount > leftCount){
                    if(data.length() > leftCount){
                        data = data.substring(0, leftCount);
                    }
                    int dataCount = stringCharLength(data);
                    while(dataCount > leftCount){
                        data = data.substring(0, data.length()-1);
                        dataCount = stringCharLength(data);
                    }
                    return data;
                }
                return data;
            }
            return "";
        }catch (Exception e){
            return "";
        }
    }
    private int stringCharLength(String data) {
        if(TextUtils.isEmpty(data)) {
            return 0;
        }

        return data.length() + getChineseCount(data.toString());

    }
}

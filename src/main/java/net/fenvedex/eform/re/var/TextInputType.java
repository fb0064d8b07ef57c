/*
 * Maps the type code strings of form text fields to Android InputType flag combinations for
 * editors, and marks which types are not typed into directly.
 */
package net.fenvedex.eform.re.var;

import android.text.InputType;

import net.fenvedex.eform.model.TextField;
import net.fenvedex.eform.model.type.NumberType;

public enum TextInputType {

    NORMAL("normal", InputType.TYPE_CLASS_TEXT),
    EMAIL("email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
    NUMBER("number", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED),
    CURRENCY("currency", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED),

    DATE("date", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE),
    PASSWORD_NON_VISIBLE("password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD),

    // @desc 손글씨 작성
    // @notice 입력 받지 않음
    HAND_WRITE("handwriting", InputType.TYPE_CLASS_TEXT),

    ;

    static public final TextInputType DEF = NORMAL;
    /**
     * Null, empty or unmatched codes fall back to NORMAL. Matching is exact and case-sensitive, so
     * "email" gives EMAIL but "Email" gives NORMAL.
     */
    static public final TextInputType get(String pCode) {

        // 없으면 일반 입력
        if ( pCode == null || pCode.isEmpty() ) {
            return DEF;
        }

        for ( TextInputType i : values() ) {
            if ( pCode.equals(i.sCode()) ) {
                return i;
            }
        }

        return DEF;
    }



    private String sCode;
    private int inputType;

    TextInputType(String pValue, int pInputType) {
        sCode = pValue;
        inputType = pInputType;
    }

    public String sCode() {
        return sCode;
    }


    /**
     * A NUMBER field that is a NumberType with a non-empty formats list gets plain
     * TYPE_CLASS_NUMBER, which drops the decimal and signed flags. CURRENCY and every other case
     * return the flags given to the constant.
     */
    public int inputType(TextField pTf) {
        if ( this == NUMBER && pTf instanceof NumberType ) {
            NumberType oNt = (NumberType) pTf;
            if (oNt.formats != null && oNt.formats.isEmpty() == false ) {
                return InputType.TYPE_CLASS_NUMBER;
            }
        }

        return inputType;
    }

    /**
     * @desc 직접 편집되어야하는 상황
     */
    public boolean isDirectEdtiable(){
        // DATE and HAND_WRITE return false; every other constant falls through and returns true.
        switch ( this ) {
            case DATE:
            case HAND_WRITE:{
                return false;
            }
        }

        return true;
    }

}

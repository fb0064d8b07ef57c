package net.fenvedex.eform.re.var;

/**
 *         통합 폼엔진 작성 모드
 */
public enum FormFillMode {
    /**
     * DUMMY is the state before a fill mode has been chosen.
     */
    EDIT,       // 작성중인 폼
    RESULT,     // 내용 복습하는 폼
    SENDING,    // 결과 보고 전송하기 위해 보내는 폼
    DUMMY;      // 작업 모드 설정 전

}

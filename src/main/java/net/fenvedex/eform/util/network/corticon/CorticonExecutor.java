package net.fenvedex.eform.util.network.corticon;

import java.util.List;

import net.fenvedex.eform.model.AbstractField;

/**
 * <li> SOAP통신을 간편하게 사용하기 위해 Wrapping한 Class
 */
public class CorticonExecutor implements CorticonWorker.CorticonResponseListener {
    private CorticonData corticonData;
    private ResponseHandle handle;

    public CorticonExecutor(final CorticonData corticonData) {
        this.corticonData = corticonData;
    }

    /**
     * Runs the SOAP call asynchronously; handle receives one callback per response element once
     * the service answers, and none when the call fails.
     */
    public void execute(ResponseHandle handle) {
        this.handle = handle;
        new CorticonWorker(corticonData, this).execute();
    }

    @Override
    public void onResponse(List<CorticonData.Element> result) {
        for (CorticonData.Element element : result) {
            element.currentMappedField.value = element.mappingField.responseValue;
            handle.handle(element.currentMappedField);
        }
    }

    /**
     * <li> Corticon 규칙 기술을 적용 시킨후 그 결과로 결과 필드의 변경이 있을때 사용할 callback
     */
    public interface ResponseHandle {
        public void handle(AbstractField field);
    }
}

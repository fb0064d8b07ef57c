/*
 * Holds one parsed Corticon call description: the service address and decision service name, plus
 * request and response elements. CorticonWorker splits each element path into pathList and
 * elementName, sends request values read from currentMappedField, and stores each answer in
 * mappingField.responseValue. CorticonExecutor then copies that answer into the mapped field.
 */
package net.fenvedex.eform.util.network.corticon;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import net.fenvedex.eform.model.AbstractField;

/**
 * <li> UI Table 에서 Corticon 규칙 기술 Xml을 파싱한 결과 Class
 */
public class CorticonData implements Serializable {
    private static final long serialVersionUID = -6240700478913316862L;

    public String serviceAddress;
    public String serviceName;
    public List<Element> requestElements;
    public List<Element> responseElements;

    public static class Element implements Serializable {
        private static final long serialVersionUID = -4849809982799503676L;

        /**
         * The JSON key "element" fills this slash-separated path; its last segment becomes
         * elementName.
         */
        @SerializedName(value = "element")
        public String elementPath;
        public List<String> pathList; // elementPath를 잘라서 가지고 있음
        public String type;
        public MappingField mappingField;
        public AbstractField currentMappedField;
        public String elementName;

        public static class MappingField implements Serializable {
            private static final long serialVersionUID = -1690360792749256525L;
            public String resourceId;
            public String fieldValue;
            public String responseValue;
            public String fieldId;
        }
    }
}

/*
 * Builds a SOAP 1.1 request from a CorticonData, sends it on a background thread, and writes the
 * answer back into the response elements. The constructor does all request building: it splits
 * each element path, creates one SoapObject per path segment, and nests those objects under a
 * CorticonRequest wrapper. doInBackground posts the envelope and reads the response body.
 * onPostExecute walks each response element's path through the returned objects, stores the value
 * found, and hands the response elements to the listener.
 */
package net.fenvedex.eform.util.network.corticon;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.CheckBase;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class CorticonWorker extends AsyncTask<Void, Void, Object> {
    private static final String CORTICON_NAME_SPACE = "urn:Corticon";
    private static final String CORTICON_REQUEST = "CorticonRequest";
    private static final String CORTICON_DECISION_SERVICE_NAME = "decisionServiceName";
    private static final String CORTICON_RESPONSE_NULL_TYPE_ONE = "anyType{}";
    private static final String CORTICON_RESPONSE_NULL_TYPE_TWO = "null";

    /**
     * Taken from the first request element's first path segment; its SoapObject is the one placed
     * inside the request wrapper.
     */
    private String soapRootName; // 시작 노드
    private SoapSerializationEnvelope envelope;
    /**
     * Keyed by segment name alone, so a name that appears in several request paths maps to one
     * shared SoapObject.
     */
    private Map<String, SoapObject> requestObjectMapper;
    private CorticonData corticonData;
    private CorticonResponseListener corticonResponseListener;

    private String dumpRequest;
    private String dumpResponse;

    public CorticonWorker(final CorticonData corticonData, CorticonResponseListener corticonResponseListener) {
        this.corticonData = corticonData;
        this.corticonResponseListener = corticonResponseListener;
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.implicitTypes = true;
        envelope.dotNet = false;
        requestObjectMapper = new HashMap<>();

        // First pass: split the paths and attach each value to its innermost container. Example:
        // "Root/Order/amount" gives elementName "amount" and pathList [Root, Order], creates
        // objects for Root and Order, and adds amount to Order.
        for (CorticonData.Element element : corticonData.requestElements) {
            if (element.pathList == null) {
                List<String> path = new ArrayList<>();
                Collections.addAll(path, element.elementPath.split("/"));
                element.elementName = new String(path.get(path.size() - 1));
                path.remove(path.size() - 1);
                element.pathList = path;
            }
            for (String path : element.pathList) {
                // A segment equal to the element's own name gets no container object.
                if (path.equals(element.elementName)) continue;
                // The object is kept if it already exists, so later elements add their properties
                // to the same container.
                if (requestObjectMapper.get(path) != null) continue;

                requestObjectMapper.put(path, new SoapObject(CORTICON_NAME_SPACE, path));
            }

            PropertyInfo pInfo = new PropertyInfo();
            pInfo.namespace = CORTICON_NAME_SPACE;
            pInfo.name = element.elementName;
            AbstractField currentMappedField = element.currentMappedField;
            // For a CheckBase with type "boolean", the checked state itself is sent. For any other
            // type, the field value is sent only when the box is checked, and an empty string
            // otherwise.
            if (currentMappedField instanceof CheckBase) {
                if (element.type.equals("boolean")) {
                    pInfo.setValue(((CheckBase) currentMappedField).isChecked);
                } else {
                    pInfo.setValue(((CheckBase) currentMappedField).isChecked ? currentMappedField.value : "");
                }
            } else {
                pInfo.setValue(element.currentMappedField.value);
            }
            requestObjectMapper.get(element.pathList.get(element.pathList.size() - 1)).addProperty(pInfo);
        }

        // Linking runs as a second pass so that every segment object already exists. It works from
        // the deepest level up, and hasSoapObject stops a shared chain such as Root→Order from
        // being attached twice when several elements pass through it.
        for (CorticonData.Element element : corticonData.requestElements) {
            if (soapRootName == null) soapRootName = element.pathList.get(0);

            for (int i = element.pathList.size() - 1; i >= 1; i--) {
                String current = element.pathList.get(i);
                String parent = element.pathList.get(i - 1);
                if (!requestObjectMapper.get(parent).hasSoapObject(requestObjectMapper.get(current))) {
                    requestObjectMapper.get(parent).addSoapObject(requestObjectMapper.get(current));
                }
            }
        }

        // Response paths are split the same way here; onPostExecute needs elementName from this
        // step.
        for (CorticonData.Element element : corticonData.responseElements) {
            if (element.pathList == null) {
                List<String> path = new ArrayList<>();
                Collections.addAll(path, element.elementPath.split("/"));
                element.elementName = new String(path.get(path.size() - 1));
                path.remove(path.size() - 1);
                element.pathList = path;
            }
        }

        // The root segment object becomes the single child of CorticonRequest, and the service
        // name travels as the decisionServiceName attribute.
        final SoapObject request = new SoapObject(CORTICON_NAME_SPACE, CORTICON_REQUEST);
        request.addAttribute(CORTICON_DECISION_SERVICE_NAME, corticonData.serviceName);
        request.addSoapObject(requestObjectMapper.get(soapRootName));
        envelope.setOutputSoapObject(request);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Void... params) {
        HttpTransportSE httpTransport = new HttpTransportSE(corticonData.serviceAddress);
        // With debug on, ksoap2 keeps requestDump and responseDump, which are logged below.
        httpTransport.debug = true;
        try {
            // A failed call cancels the task, so onPostExecute doesn't run and the mapped fields
            // keep their values.
            httpTransport.call("", envelope);
        } catch (NullPointerException e) {
            e.printStackTrace();
            cancel(false);
        } catch (IOException e) {
            e.printStackTrace();
            cancel(false);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            cancel(false);
        }

        dumpRequest = httpTransport.requestDump;
        dumpResponse = httpTransport.responseDump;

        Log.i("corticon", "CORTICON REQUEST : \n" + dumpRequest);
        Log.i("corticon", "CORTICON RESPONSE : \n" + dumpResponse);

        Object result = null;
        try {
            // getResponse returns the body content. Any exception here leaves result null, and
            // onPostExecute then treats the call as answered with nothing.
            result = envelope.getResponse();
        } catch (SoapFault soapFault) {
            soapFault.printStackTrace();
        } catch (Exception e) {

        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        // With no result, every response value is emptied, so the listener copies empty strings
        // into the mapped fields.
        if (result == null) {
            for (CorticonData.Element element : corticonData.responseElements) {
                element.mappingField.responseValue = "";
            }
        } else {
            try {
                Vector<SoapObject> objects = (Vector<SoapObject>) result;
                for (CorticonData.Element element : corticonData.responseElements) {
                    // Values are reset before the walk, so an element the response doesn't contain
                    // ends up empty instead of keeping an older answer.
                    element.mappingField.responseValue = "";
                }
                for (SoapObject soap : objects) {
                    for (CorticonData.Element element : corticonData.responseElements) {
                        // The full path is used, last segment included, and elementName is looked
                        // up at each level. For "Root/Order/amount", the lookup in Root finds
                        // nothing, the lookup in Order yields the value, and the step into amount
                        // goes through the catch below.
                        List<String> paths = Arrays.asList(element.elementPath.split("/"));
                        SoapObject currentObject = soap;
                        for (String path : paths) {
                            try {
                                currentObject = ((SoapObject) currentObject.getProperty(path));
                                Object field = currentObject.getProperty(element.elementName);

                                String value = (field == null) ? "" : field.toString();
                                // The literal texts "anyType{}" and "null" are both treated as an
                                // empty answer.
                                if (value.equals(CORTICON_RESPONSE_NULL_TYPE_ONE) || value.equals(CORTICON_RESPONSE_NULL_TYPE_TWO))
                                    value = "";
                                element.mappingField.responseValue = value;
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A value already set at an earlier level is kept.
                            }
                        }
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        // Called for every answer of the service, also when it held no response.
        corticonResponseListener.onResponse(corticonData.responseElements);
    }

    /**
     * <li> Http Request가 끝난 후 실행될 리스너
     */
    public interface CorticonResponseListener {
        public void onResponse(final List<CorticonData.Element> result);
    }
}

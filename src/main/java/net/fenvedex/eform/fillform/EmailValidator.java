/*
 * Checks a form's email events: each linked field must hold the same value as the field that sends
 * the event. Matching values from events with useSendEmail set are also collected into
 * formBean.emails.
 */
package net.fenvedex.eform.fillform;

import java.util.List;

import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.databeans.ResourceBean;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.reference.eventfactories.BaseEvent;
import net.fenvedex.eform.model.reference.eventfactories.EmailEvent;
import net.fenvedex.eform.model.reference.eventfactories.FieldEvent;
import net.fenvedex.eform.util.FieldUtil;

public class EmailValidator {

    /**
     * Returns false at the first mismatch, with any emails added before it left in the list.
     * Returns true when every linked value matches or when no email event exists. Duplicate
     * addresses are added only once.
     */
    public static boolean validate(FormBean formBean) {

        final List<ResourceBean> resourceList = formBean.resources;
        for (ResourceBean resource : resourceList) {
            final List<AbstractField> fieldList = resource.fieldList;
            for (AbstractField field : fieldList) {
                final List<BaseEvent> eventList = field.sendEvent;
                for (BaseEvent event : eventList) {
                    if(event instanceof EmailEvent) {
                        final EmailEvent emailEvent = (EmailEvent) event;
                        final List<FieldEvent.EventDetail.EmailField> emailFields = emailEvent.emailFields;
                        for (FieldEvent.EventDetail.EmailField emailField : emailFields) {
                            // Looks up the linked field by resource and field id anywhere in the
                            // form.
                            final AbstractField searchField = FieldUtil.searchField(emailField.resourceId, emailField.fieldId, null);
                            final String searchFieldValue = searchField.value;

                            if(field.value.equals(searchFieldValue) == false) {
                                return false;
                            }

                            if(emailEvent.useSendEmail == true) {
                                if(formBean.emails.contains(searchFieldValue) == false) {
                                    formBean.emails.add(searchFieldValue);
                                }
                            }
                        }
                    }
                }
            }
        }

        return true;
    }
}

// Stand-in for the platform: a plain form view over one bill, keeping what it shows.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class FormView implements IFormView {

    private final DynamicObject bill;
    private final FormShowParameter formShowParameter = new FormShowParameter();
    private final List<String> notifications = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final IDataModel model = new IDataModel() {
        @Override
        public DynamicObject getDataEntity(boolean includeEntries) {
            return bill;
        }

        @Override
        public Object getValue(String name) {
            return bill.get(name);
        }
    };

    public FormView(DynamicObject bill) {
        this.bill = bill;
        formShowParameter.setFormId(bill.getDynamicObjectType().getName());
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public void showErrorNotification(String message) {
        // Unlike the platform, which shows the message to the user, this stub only records it.
        notifications.add(message);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // Unlike the platform, which opens the form, this stub only records its parameter.
        shownForms.add(parameter);
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }
}

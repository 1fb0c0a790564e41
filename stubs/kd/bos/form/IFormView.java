// Stand-in for the platform: a form view.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    IDataModel getModel();

    void showErrorNotification(String message);

    FormShowParameter getFormShowParameter();

    void showForm(FormShowParameter parameter);
}

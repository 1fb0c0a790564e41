// Stand-in for the platform: a plain mobile form view over one bill.
package kd.bos.mvc.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IMobileView;

public class MobileFormView extends FormView implements IMobileView {

    public MobileFormView(DynamicObject bill) {
        super(bill);
    }
}

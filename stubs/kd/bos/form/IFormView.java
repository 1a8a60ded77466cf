// Stand-in for the platform interface kd.bos.form.IFormView: the form view members the module calls.
package kd.bos.form;

public interface IFormView {

    void showTipNotification(String msg);
}

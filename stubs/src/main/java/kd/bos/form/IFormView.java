// Stand-in for the host platform: the view of an open form; what plug-ins ask of the screen.
package kd.bos.form;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    IFormView getParentView();

    IFormView getMainView();

    IFormView getViewNoPlugin(String pageId);

    void setStatus(OperationStatus status);

    void showTipNotification(String text);

    void showTipNotification(String text, Integer duration);

    void showSuccessNotification(String text);

    void showErrorNotification(String text);

    void showMessage(String text);

    void showMessage(String text, String detail, MessageTypes type);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void openUrl(String url);

    void sendFormAction(IFormView view);

    OperationResult invokeOperation(String operateKey);
}

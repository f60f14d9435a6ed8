package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** Stand-in for the Cosmic platform's parameters of a list to show: the bill whose list it is. */
public class ListShowParameter extends FormShowParameter {
	private String billFormId;

	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}
}

package kd.bos.mvc.form;

import kd.bos.entity.datamodel.AbstractFormDataModel;

/** Stand-in for the Cosmic platform's form data model: the plain model, for the caller to hand in. */
public class FormDataModel extends AbstractFormDataModel {
}

/*
 * Subclasses return the form-encoded body that BaseRequest sends.
 */
package user.ermao.errand.requests.model;

abstract public class BaseRequestModel {

    abstract public String addToJSONObject();

}

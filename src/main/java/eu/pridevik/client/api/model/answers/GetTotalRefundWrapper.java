/*
 * Answer read only for its inherited status and error; it has no data field.
 */
package eu.pridevik.client.api.model.answers;

public class GetTotalRefundWrapper extends StatusWrapper {
}

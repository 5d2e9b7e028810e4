/*
 * Answer to a receipt upload; only the status and error are read.
 */
package eu.pridevik.client.api.model.answers;

public class UploadReceiptWrapper extends StatusWrapper {
}

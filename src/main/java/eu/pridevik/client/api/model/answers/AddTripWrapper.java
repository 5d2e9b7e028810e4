/*
 * Answer to adding a trip; only the inherited status and error are read.
 */
package eu.pridevik.client.api.model.answers;

public class AddTripWrapper extends StatusWrapper {
}

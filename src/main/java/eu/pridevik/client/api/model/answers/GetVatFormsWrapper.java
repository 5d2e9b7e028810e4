package eu.pridevik.client.api.model.answers;

/**
 * The VAT forms of a trip are its declarations.
 */
public class GetVatFormsWrapper extends GetDeclarationsWrapper {
}

/*
 * Answer listing declarations; GetVatFormsWrapper extends it without adding fields, so both parse
 * alike.
 */
package eu.pridevik.client.api.model.answers;

import eu.pridevik.client.model.Declaration;

import java.util.ArrayList;

public class GetDeclarationsWrapper extends StatusWrapper {
    private ArrayList<Declaration> data;

    public ArrayList<Declaration> getData() {
        return data;
    }
}

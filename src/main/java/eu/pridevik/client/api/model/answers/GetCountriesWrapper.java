/*
 * Answer with the country list, stored before the current trip is requested.
 */
package eu.pridevik.client.api.model.answers;

import eu.pridevik.client.model.Country;

import java.util.ArrayList;

public class GetCountriesWrapper extends StatusWrapper {
    private ArrayList<Country> data;

    public ArrayList<Country> getData() {
        return data;
    }
}

/*
 * An id and a name; toString returns the name, which list adapters show.
 */
package eu.pridevik.client.model;

public class Country {
    public int id;
    public String name;

    @Override
    public String toString() {
        return name;
    }
}

/*
 * Card fields as sent by the server; CardsFragment masks number and marks is_default.
 */
package eu.pridevik.client.model;

public class Card {
    public int id;
    public String name;
    public String number;
    public String expire_month;
    public String expire_year;
    public boolean is_default;
    public String currency;
}

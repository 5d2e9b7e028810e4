/*
 * Gson maps the snake_case JSON names onto these fields. UtilDbEdit stores the same fields in
 * columns with those names, and Utils.formatDate multiplies the dates by 1000 to get milliseconds.
 */
package eu.pridevik.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * A trip; its dates are in seconds.
 */
public class TripObj {
    public String id;
    @SerializedName("date_start")
    public long dateStart;
    @SerializedName("date_end")
    public long dateEnd;
    @SerializedName("departure_country")
    public int departureCountry;
    @SerializedName("destination_country")
    public int destinationCountry;
    @SerializedName("flight_number")
    public String flightNumber;
    public String city;
}

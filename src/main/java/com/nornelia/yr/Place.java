/*
 * Holds one place: its names in several forms, its type, the values kommune, fylke and land, its
 * coordinates and an id. Search results from Geonames and from the local database are carried as
 * Place objects. Before sorting, each search sets distanceFromUser from the user's coordinates.
 * compareTo orders places by that field, and equals compares the text fields without regard to
 * case.
 */
package com.nornelia.yr;

import java.io.Serializable;
import java.util.Locale;

public class Place implements Comparable, Serializable {

    private int id;
    private int kommunenummer;
    private String navn;
    private int prioritet;
    private String type;
    private String kommune;
    private String fylke;
    private float lat;
    private float lon;

    private String nynorsk;
    private String bokmal;
    private String engelsk;

    private String land;

    /**
     * Public and 0 until setDistanceFromUser runs. compareTo reads only this field, so a place
     * whose distance was never set sorts as if it were at the user's position.
     */
    public int distanceFromUser = 0;

    public Place() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLand() {
        return land;
    }

    public void setLand(String land) {
        this.land = land;
    }

    public int getKommunenummer() {
        return kommunenummer;
    }

    public void setKommunenummer(int kommunenummer) {
        this.kommunenummer = kommunenummer;
    }

    public String getNavn() {
        return navn;
    }

    public void setNavn(String navn) {
        this.navn = navn;
    }

    public int getPrioritet() {
        return prioritet;
    }

    public void setPrioritet(int prioritet) {
        this.prioritet = prioritet;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getKommune() {
        return kommune;
    }

    public void setKommune(String kommune) {
        this.kommune = kommune;
    }

    public String getFylke() {
        return fylke;
    }

    public void setFylke(String fylke) {
        this.fylke = fylke;
    }

    public float getLat() {
        return lat;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    public float getLon() {
        return lon;
    }

    public void setLon(float lon) {
        this.lon = lon;
    }

    public String getNynorsk() {
        return nynorsk;
    }

    public void setNynorsk(String nynorsk) {
        this.nynorsk = nynorsk;
    }

    public String getBokmal() {
        return bokmal;
    }

    public void setBokmal(String bokmal) {
        this.bokmal = bokmal;
    }

    public String getEngelsk() {
        return engelsk;
    }

    public void setEngelsk(String engelsk) {
        this.engelsk = engelsk;
    }

    /**
     * Takes the straight-line distance in degrees, treating latitude and longitude alike, and
     * scales it by 100000 before rounding to an int. For example, a user at 60.00,10.00 and a
     * place at 60.03,10.04 give 0.03 and 0.04, a distance of 0.05 and a result of about 5000.
     */
    public void setDistanceFromUser(float userLat, float userLon) {
        float distLat = Math.abs(userLat - lat);
        float distLon = Math.abs(userLon - lon);
        double dist = Math.sqrt((Math.pow(distLat, 2)) + (Math.pow(distLon, 2)));
        distanceFromUser = (int) Math.round(dist * 100000);
    }

    @Override
    public String toString() {
        return "Place{" +
                "kommunenummer=" + kommunenummer +
                ", navn='" + navn + '\'' +
                ", prioritet=" + prioritet +
                ", type='" + type + '\'' +
                ", kommune='" + kommune + '\'' +
                ", fylke='" + fylke + '\'' +
                ", lat=" + lat +
                ", lon=" + lon +
                ", nynorsk='" + nynorsk + '\'' +
                ", bokmal='" + bokmal + '\'' +
                ", engelsk='" + engelsk + '\'' +
                ", land='" + land + '\'' +
                ", id=" + id +
                ", distanceFromUser=" + distanceFromUser +
                '}';
    }

    /**
     * Orders places from the nearest to the farthest. It compares the two values and does not
     * subtract them, so large distances cannot overflow. An argument that is not a Place gives -1.
     */
    public int compareTo(Object o) {
        int returnVal = -1;
        try {
            Place place = (Place) o;

            if (place.distanceFromUser < distanceFromUser) returnVal = 1;
            else if (place.distanceFromUser == distanceFromUser) returnVal = 0;
            else returnVal = -1;
        } catch (ClassCastException e) {

        }
        return returnVal;
    }

    @Override
    public boolean equals(Object o) {
        // An argument that is not a Place throws ClassCastException here.
        Place p = (Place) o;

        boolean navnLikt;
        boolean fylkeLikt;
        boolean kommuneLikt;
        boolean landLikt;
        boolean typeLikt;

        // A field that is null on this place counts as a match whatever the other place holds.
        // Fields that are set are compared ignoring case, so "Oslo" equals "OSLO".
        if (navn != null) {
            navnLikt = navn.equalsIgnoreCase(p.navn) ? true : false;
        } else {
            navnLikt = true;
        }

        if (fylke != null) {
            fylkeLikt = fylke.equalsIgnoreCase(p.fylke) ? true : false;
        } else {
            fylkeLikt = true;
        }

        if (kommune != null) {
            kommuneLikt = kommune.equalsIgnoreCase(p.kommune) ? true : false;
        } else {
            kommuneLikt = true;
        }

        if (land != null) {
            landLikt = land.equalsIgnoreCase(p.land) ? true : false;
        } else {
            landLikt = true;
        }

        if (type != null) {
            typeLikt = type.equalsIgnoreCase(p.type) ? true : false;
        } else {
            typeLikt = true;
        }

        // Only the name, fylke, kommune, land and type are compared. Places with the same text but
        // different ids, coordinates or kommunenummer are equal.
        return navnLikt && fylkeLikt && kommuneLikt && landLikt && typeLikt;
    }

    /**
     * Hashes the lower-cased name alone, so places that equals matches share a hash code however
     * their names are cased. A place without a name hashes to 0.
     */
    @Override
    public int hashCode() {
        return navn != null ? navn.toLowerCase(Locale.ENGLISH).hashCode() : 0;
    }
}

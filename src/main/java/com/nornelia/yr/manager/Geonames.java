/*
 * Looks up places through the GeoNames web service and turns each hit into a Place that carries
 * forecast URLs in Norwegian and English. getClosestPlace finds the single place nearest a
 * coordinate and rejects it if it lies in Norway. It also keeps the place only if Yr.getForecast
 * returns a forecast for its Norwegian URL. searchPlaces and searchPlacesNew run a free-text
 * search, walk each geoname element of the XML answer and collect non-Norwegian places without
 * repeats; the newer one also reads coordinates and turns the feature code into a readable type
 * through fcode2fname. Network and parse failures end in null or in whatever list was built so
 * far, never in a thrown exception from these methods.
 */
package com.nornelia.yr.manager;

import android.content.Context;

import com.nornelia.yr.Place;
import com.nornelia.yr.beans.yr.YrForecast;
import com.nornelia.yr.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Geonames {

	private static final String	TAG									= "Vaervarsel";
	private static final String	TAG_CLASS							= "Geonames";
	
	/**
	 * Language codes for searchPlacesNew; fcode2fname tests only for LANGUAGE_ENGLISH, so any
	 * other value, not just LANGUAGE_NORWEGIAN, gives Norwegian type names.
	 */
	public static final int		LANGUAGE_ENGLISH = 0;
	public static final int	  	LANGUAGE_NORWEGIAN = 1;

	/**
	 * Every failure path returns null: no answer after the retries, an answer with no name, a
	 * missing field, a place whose country is Norway, or no forecast for the built URL. With
	 * radius=300 and maxRows=1 the service sends at most one hit. For example, a hit named Paris
	 * in France with adminName1 Île-de-France gets a Norwegian URL ending in
	 * France/Île-de-France/Paris/varsel.xml and comes back named "Paris (G)".
	 */
	public static Place getClosestPlace(Context context, double lat, double lon) {

		DocumentBuilder docBuilder;
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

		Place place = new Place();
		Document doc = null;
		try {
			docBuilder = docBuilderFactory.newDocumentBuilder();

			String urlS = "http://ws.geonames.org/findNearbyPlaceName?lat=" + lat + "&lng=" + lon + "&style=FULL&radius=300&maxRows=1";

			// Henting via speil er slått av
			boolean mirror = false;
			if (mirror) {
				URL url = new URL("http://www.mirror.example/yr/geonames.php?url=" + urlS);
				int retries = 3;
				while (retries > 0) {
					try {
						Log.d(context, TAG, TAG_CLASS, "Prøver å hente nærmeste sted via mirror.example for geonames.org");
						URLConnection urlC = url.openConnection();
						urlC.setConnectTimeout(10000);
						urlC.setReadTimeout(10000);
						doc = docBuilder.parse(urlC.getInputStream());
						retries = 0;
					}
					catch (Exception e) {
						Log.d(context, TAG, TAG_CLASS, "Klarte ikke hente nærmeste sted via mirror.example for geonames.org");
						retries--;
						try {
							Thread.sleep(500);
						}
						catch (InterruptedException ie) {
						}
					}
				}
			}

			// Dersom noe gikk galt med spegling:
			if (doc == null) {
				// Up to three tries, each with 10-second connect and read timeouts and a
				// half-second pause after a failure; setting retries to 0 on success leaves the
				// loop, so doc is still null only when all three failed.
				URL url = new URL(urlS);
				int retries = 3;
				while (retries > 0) {
					try {
						URLConnection urlC = url.openConnection();
						urlC.setConnectTimeout(10000);
						urlC.setReadTimeout(10000);
						doc = docBuilder.parse(urlC.getInputStream());
						retries = 0;
					}
					catch (Exception e) {
						Log.d(context, TAG, TAG_CLASS, "Klarte ikke hente nærmeste sted rett fra geonames.org");
						retries--;
						try {
							Thread.sleep(500);
						}
						catch (InterruptedException ie) {
						}
					}
				}
			}

			if (doc == null) {
				Log.d(context, TAG, TAG_CLASS, "Ikke klart å finne noe sted via geonames.org. Returnerer null");
				return null;
			}

			// Normalizing merges adjacent text nodes, so each getFirstChild below returns the
			// whole text of its element.
			doc.getDocumentElement().normalize();

			// NodeList.item(0) is null when the answer has no name element, so the
			// NullPointerException here means the service found no place within the radius.
			try {
				place.setNavn(doc.getElementsByTagName("name").item(0).getFirstChild().getNodeValue().trim());
			}
			catch (NullPointerException npe) {
				Log.d(context, TAG, TAG_CLASS, "Fikk svar geonames, men ikke noe sted. Langt unna sannsynligvis. Returnerer null");
				return null;
			}
			// These fields are read without their own catch; if one is absent, the
			// NullPointerException reaches the outer catch and null is returned.
			place.setType(doc.getElementsByTagName("fcode").item(0).getFirstChild().getNodeValue().trim());
			place.setLand(doc.getElementsByTagName("countryName").item(0).getFirstChild().getNodeValue().trim());

			place.setLat(Float.parseFloat(doc.getElementsByTagName("lat").item(0).getFirstChild().getNodeValue().trim()));
			place.setLon(Float.parseFloat(doc.getElementsByTagName("lng").item(0).getFirstChild().getNodeValue().trim()));

			// Shortened before the URLs are built, so both URLs use USA as the country segment.
			place.setLand(place.getLand().replaceAll("United States", "USA"));
			// Annet stays when the answer has no adminName1 element or that element has no text.
			String adminname = "Annet";
			try {
				adminname = doc.getElementsByTagName("adminName1").item(0).getFirstChild().getNodeValue().trim();
			}
			catch (NullPointerException npe) {
			}
			place.setFylke(adminname);

			place.setBokmal("http://www.yr.no/sted/" + place.getLand() + "/" + adminname + "/" + place.getNavn() + "/varsel.xml");
			place.setEngelsk("http://www.yr.no/place/" + place.getLand() + "/" + adminname + "/" + place.getNavn() + "/forecast.xml");

		}
		catch (MalformedURLException mue) {
			return null;
		}
		catch (ParserConfigurationException pce) {
			return null;
		}
		catch (NullPointerException npe) {
			// An answer without fcode, countryName, lat or lng gives no place.
			return null;
		}

		// Only the exact name Norway is rejected, and only after the whole answer has been parsed.
		if (place.getLand().equals("Norway")) {
			Log.d(context, TAG, TAG_CLASS, "Fant sted via geonames, men i Norge. Returnerer null.");
			return null;
		}

		YrForecast yrForecast = null;
		try {
			// The call only confirms that the built URL yields a forecast; the forecast itself is
			// not kept.
			yrForecast = Yr.getForecast(place.getBokmal(), 0, Yr.UPDATE_TYPE_CHECK_GEONAMES, "0", 0, 0, 0, null);
		}
		catch (UnknownHostException uhe) {
			Log.d(context, TAG, TAG_CLASS, "Yr.getForecast returnerte en feil for " + place.getBokmal() + ". Returnerer null.");
		}
		if (yrForecast == null) {
			Log.d(context, TAG, TAG_CLASS, "Forecast for funnet sted via mirror.example/geonames er null. Returnerer null.");
			return null;
		}

		// The marker is added only on the success path, after both URLs were built from the plain
		// name.
		place.setNavn(place.getNavn() + " (G)");
		return place;

	}

	/**
	 * Runs a lookup for fixed coordinates with a null context and discards the result.
	 */
	public static void main(String[] args) {

		Geonames.getClosestPlace(null, 59.9376, 10.7602);

	}

	/**
	 * One catch wraps the whole body, so an exception partway through the results returns the
	 * places gathered so far, and a failure before parsing returns an empty list. Places whose
	 * country is Norway or Norge, in any letter case, are left out.
	 */
	public static ArrayList<Place> searchPlaces(String search) {

		DocumentBuilder docBuilder;
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

		ArrayList<Place> places = new ArrayList<Place>();
		try {

			docBuilder = docBuilderFactory.newDocumentBuilder();
			String urlS = "http://ws.geonames.org/search?";
			urlS += "q=" + URLEncoder.encode(search, "UTF8");
			urlS += "&maxRows=200&style=full";
			urlS += "&featureCode=ADM2";
			urlS += "&featureCode=PPL";
			urlS += "&featureCode=PPLA&";
			urlS += "&featureCode=PPLA2";
			urlS += "&featureCode=PPLA3";
			urlS += "&featureCode=PPLA4";
			urlS += "&featureCode=PPLC";
			urlS += "&featureCode=PPLG";
			urlS += "&featureCode=PPLL";
			urlS += "&featureCode=PPLR";
			urlS += "&featureCode=PPLS";

			URL url = new URL(urlS);
			Document doc = null;

			int retries = 3;
			while (retries > 0) {
				try {
					URLConnection urlC = url.openConnection();
					urlC.setConnectTimeout(10000);
					urlC.setReadTimeout(10000);
					doc = docBuilder.parse(urlC.getInputStream());
					retries = 0;
				}
				catch (Exception e) {
					e.printStackTrace();
					retries--;
					try {
						Thread.sleep(500);
					}
					catch (InterruptedException ie) {
					}
				}
			}

			// Ny runde med forsøk dersom ingen svar kom
			if (doc == null) {
				URL url2 = new URL(urlS);
				retries = 3;
				while (retries > 0) {
					try {
						URLConnection urlC = url2.openConnection();
						urlC.setConnectTimeout(10000);
						urlC.setReadTimeout(10000);
						doc = docBuilder.parse(urlC.getInputStream());
						retries = 0;
					}
					catch (Exception e) {
						retries--;
						try {
							Thread.sleep(500);
						}
						catch (InterruptedException ie) {
						}
					}
				}
			}

			if (doc != null) {

				doc.getDocumentElement().normalize();
				Node geonames = doc.getDocumentElement();

				NodeList geonamesC = geonames.getChildNodes();
				for (int i = 0; i < geonamesC.getLength(); i++) {
					Node geoname = geonamesC.item(i);
					// Only direct geoname children of the root are read; whitespace text nodes and
					// other elements between them are skipped.
					if (geoname.getNodeType() == Node.ELEMENT_NODE && geoname.getNodeName().equals("geoname")) {
						Place place = new Place();

						NodeList geonameC = geoname.getChildNodes();

						for (int j = 0; j < geonameC.getLength(); j++) {
							Node childGeoname = geonameC.item(j);
							if (childGeoname.getNodeType() == Node.ELEMENT_NODE) {
								if (childGeoname.getNodeName().equals("name"))
									place.setNavn(childGeoname.getTextContent());
								else if (childGeoname.getNodeName().equals("countryName"))
									place.setLand(childGeoname.getTextContent());
								else if (childGeoname.getNodeName().equals("adminName1")) {
									try {
										// An adminName1 element with no text child has no first
										// child, so the NullPointerException sets Annet instead.
										place.setFylke(childGeoname.getFirstChild().getNodeValue());
									}
									catch (NullPointerException npe) {
										place.setFylke("Annet");
									}
								}
								else if (childGeoname.getNodeName().equals("fclName"))
									place.setType(childGeoname.getTextContent());

								// Both URLs are rebuilt after every child element, so the final
								// build uses every field read; a field not yet reached at that
								// point goes in with whatever value Place holds for it.
								place.setBokmal("http://www.yr.no/sted/" + place.getLand() + "/" + place.getFylke() + "/" + place.getNavn() + "/varsel.xml");
								place.setEngelsk("http://www.yr.no/place/" + place.getLand() + "/" + place.getFylke() + "/" + place.getNavn() + "/forecast.xml");

							}
						}

						// places.contains compares through Place.equals, so a hit equal to one
						// already kept is dropped.
						if (!place.getLand().equalsIgnoreCase("Norway") && !place.getLand().equalsIgnoreCase("Norge") &&
						    !places.contains(place)) {
							places.add(place);
						}
					}
				}
			}

		}
		catch (Exception e) {
			e.printStackTrace();

		}

		return places;

	}

	// Same as above, but with support for more content
	public static ArrayList<Place> searchPlacesNew(int language, String search, float latLast, float lonLast) {

		// Unlike searchPlaces it makes a single attempt and asks for isNameRequired=true. It also
		// reads lat and lng and stores fcode as the type, then replaces that type with a readable
		// name in the given language. Only the exact country name Norway is excluded here.
		DocumentBuilder docBuilder;
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

		ArrayList<Place> places = new ArrayList<Place>();
		try {

			docBuilder = docBuilderFactory.newDocumentBuilder();
			String urlS = "http://ws.geonames.org/search?";
			urlS += "q=" + URLEncoder.encode(search, "UTF8");
			urlS += "&maxRows=200&style=full&isNameRequired=true";
			urlS += "&featureCode=ADM2";
			urlS += "&featureCode=PPL";
			urlS += "&featureCode=PPLA&";
			urlS += "&featureCode=PPLA2";
			urlS += "&featureCode=PPLA3";
			urlS += "&featureCode=PPLA4";
			urlS += "&featureCode=PPLC";
			urlS += "&featureCode=PPLG";
			urlS += "&featureCode=PPLL";
			urlS += "&featureCode=PPLR";
			urlS += "&featureCode=PPLS";

			URL url = new URL(urlS);
			Document doc = null;

			try {
				URLConnection urlC = url.openConnection();
				urlC.setConnectTimeout(10000);
				urlC.setReadTimeout(10000);
				doc = docBuilder.parse(urlC.getInputStream());
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			if (doc != null) {

				doc.getDocumentElement().normalize();
				Node geonames = doc.getDocumentElement();

				NodeList geonamesC = geonames.getChildNodes();
				for (int i = 0; i < geonamesC.getLength(); i++) {
					Node geoname = geonamesC.item(i);
					if (geoname.getNodeType() == Node.ELEMENT_NODE && geoname.getNodeName().equals("geoname")) {
						Place place = new Place();

						NodeList geonameC = geoname.getChildNodes();

						for (int j = 0; j < geonameC.getLength(); j++) {
							Node childGeoname = geonameC.item(j);
							if (childGeoname.getNodeType() == Node.ELEMENT_NODE) {
								if (childGeoname.getNodeName().equals("name"))
									place.setNavn(childGeoname.getTextContent());
								else if (childGeoname.getNodeName().equals("lat"))
									place.setLat(Float.parseFloat(childGeoname.getFirstChild().getNodeValue()));
								else if (childGeoname.getNodeName().equals("lng"))
									place.setLon(Float.parseFloat(childGeoname.getFirstChild().getNodeValue()));
								else if (childGeoname.getNodeName().equals("countryName"))
									place.setLand(childGeoname.getTextContent());
								else if (childGeoname.getNodeName().equals("adminName1")) {
									try {
										place.setFylke(childGeoname.getFirstChild().getNodeValue());
									}
									catch (NullPointerException npe) {
										place.setFylke("Annet");
									}
								}
								else if (childGeoname.getNodeName().equals("fcode"))
									place.setType(childGeoname.getTextContent());

								place.setBokmal("http://www.yr.no/sted/" + place.getLand() + "/" + place.getFylke() + "/" + place.getNavn() + "/varsel.xml");
								place.setEngelsk("http://www.yr.no/place/" + place.getLand() + "/" + place.getFylke() + "/" + place.getNavn() + "/forecast.xml");

							}
						}

						// Runs after all children are read, so the raw code is known; for example
						// PPLC becomes Capital in English and Hovedstad otherwise.
						place.setType(fcode2fname(language, place.getType()));

						if (!places.contains(place) && !place.getLand().equals("Norway")) {
							places.add(place);
						}
					}
				}
			}

		}
		catch (Exception e) {
			e.printStackTrace();
	
	}
	
	return places;

}

/**
 * Each line keeps the previous value unless the code matches exactly, and the listed codes all
 * differ, so at most one line changes the result; an unlisted code such as ADM2 or PPLA2 gives
 * Place or Sted.
 */
private static String fcode2fname(int language, String fcode) {

	String fnameEnglish = "Place";
	if (language == LANGUAGE_ENGLISH) {
		fnameEnglish = fcode.equals("PPL") ? "Populated place" : fnameEnglish;
		fnameEnglish = fcode.equals("PPLA") ? "Regional capital" : fnameEnglish;
		fnameEnglish = fcode.equals("PPLC") ? "Capital" : fnameEnglish;
		fnameEnglish = fcode.equals("PPLG") ? "Seat of government" : fnameEnglish;
		fnameEnglish = fcode.equals("PPLL") ? "Populated locality" : fnameEnglish;
		fnameEnglish = fcode.equals("PPLQ") ? "Abandoned populated place" : fnameEnglish;
		fnameEnglish = fcode.equals("PPLR") ? "Religious populated place" : fnameEnglish;
		fnameEnglish = fcode.equals("PPLS") ? "Populated places" : fnameEnglish;
		fnameEnglish = fcode.equals("PPLW") ? "Destroyed populated place" : fnameEnglish;
		fnameEnglish = fcode.equals("PPLX") ? "Section of populated place" : fnameEnglish;
		fnameEnglish = fcode.equals("STLMT") ? "Israeli settlement" : fnameEnglish;
		return fnameEnglish;
	}
	else {
		String fnameNorsk = "Sted";
		fnameNorsk = fcode.equals("PPL") ? "Befolket sted" : fnameNorsk;
		fnameNorsk = fcode.equals("PPLA") ? "Regionshovedstad" : fnameNorsk;
		fnameNorsk = fcode.equals("PPLC") ? "Hovedstad" : fnameNorsk;
		fnameNorsk = fcode.equals("PPLG") ? "Regjeringssete" : fnameNorsk;
		fnameNorsk = fcode.equals("PPLL") ? "Lite sted" : fnameNorsk;
		fnameNorsk = fcode.equals("PPLQ") ? "Avfolket sted" : fnameNorsk;
		fnameNorsk = fcode.equals("PPLR") ? "Religiøst befolket sted" : fnameNorsk;
		fnameNorsk = fcode.equals("PPLS") ? "Befolkede steder" : fnameNorsk;
		fnameNorsk = fcode.equals("PPLW") ? "Ødelagt befolket sted" : fnameNorsk;
		fnameNorsk = fcode.equals("PPLX") ? "Del av befolket sted" : fnameNorsk;
		fnameNorsk = fcode.equals("STLMT") ? "Israelsk bosetning" : fnameNorsk;

		return fnameNorsk;
	}
}

}

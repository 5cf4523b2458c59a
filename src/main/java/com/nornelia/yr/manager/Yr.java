/*
 * Downloads a weather forecast XML document and copies its contents into a YrForecast bean.
 * getForecast tries up to three sources in a fixed order: a relay host by name, the same relay by
 * numeric address, then the caller's own URL. It keeps the first document that parses. It then
 * walks the root element's children and fills the bean from the location, credit, links, meta, sun
 * and forecast sections, adding one text or tabular entry per forecast period. safeUrl prepares
 * the caller's URL for both the relay query and the direct request, and no state is shared between
 * calls.
 */
package com.nornelia.yr.manager;

import com.nornelia.yr.beans.yr.YrForecast;
import com.nornelia.yr.beans.yr.YrTabularForecast;
import com.nornelia.yr.beans.yr.YrTextForecast;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static members; the update type constants are the numbers callers pass as type, which
 * getForecast sends unchanged in the relay's type query parameter.
 */
public class Yr {

	public static final int UPDATE_TYPE_UNKNOWN = 1;
	public static final int UPDATE_TYPE_AUTO = 2; 
	public static final int UPDATE_TYPE_MANUAL = 3;
	public static final int UPDATE_TYPE_STARTUP = 4;
	public static final int UPDATE_TYPE_NEW = 6;
	public static final int UPDATE_TYPE_LOCATION_CHANGED = 7;
	public static final int UPDATE_TYPE_NEW_GPS = 8;
	public static final int UPDATE_TYPE_CHECK_GEONAMES = 9;
	
	private static final String CLASS_TAG = "Yr";
	private static final String TAG = "Vaervarsel";
	private static final String defaultURL = "http://www.forecast-relay.example/yr/get.php";
	private static final String defaultURLIP = "http://203.0.113.10/yr/get.php";
	
	/**
	 * Convenience form for callers without an installation id or update reason: it sends
	 * installation 0 and UPDATE_TYPE_UNKNOWN and passes widgets through as the widget string.
	 */
	public static YrForecast getForecast(String urlNotSafe, String appVersion, int symbol, double latitude, double longitude, String widgets) throws UnknownHostException {
		return getForecast(urlNotSafe, 0, UPDATE_TYPE_UNKNOWN, appVersion, symbol, latitude, longitude, widgets);
	}

	
	/**
	 * Returns a filled forecast, or null when a document arrived but reading it threw. Examples
	 * are a missing attribute, an element with no text, or a number that does not parse, all of
	 * which land in the final catch. Throws UnknownHostException when no source yields a parseable
	 * document, which also covers a reachable host that returns malformed XML.
	 */
	public static YrForecast getForecast(String urlNotSafe, long installationId, int type, String appVersion, int symbol, double latitude, double longitude, String widgetString) throws UnknownHostException {
		YrForecast forecast = new YrForecast();
		
		boolean doRedirect = true;

		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities from downloaded documents.
		docBuilderFactory.setExpandEntityReferences(false);
		// Parser implementations differ in the features they accept; if the first setFeature call
		// throws, the second is skipped and parsing proceeds with the factory as configured up to
		// that point.
		try {
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
		}
		    
		try {

		    DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		    Document doc = null;
		    URL url;
		    
		    /*
		     * Try the relay server first..
		     */
			if (doRedirect) {
				// Example: installation 0, version 1.2, type 1, symbol 3, lat 59.9, lon 10.7 give
				// ?installation=0&version=1.2&type=1&symbol=3&lat=59.9&lon=10.7, followed by the
				// optional &w value and the target URL last.
				String fullUrl = defaultURL + "?installation=" + installationId + "&version="+appVersion+"&type=" + type + "&symbol=" + symbol + "&lat=" + latitude + "&lon=" + longitude;
				if (widgetString != null) {
					fullUrl += "&w="+widgetString;
				}
				// The target goes through safeUrl so that any ?, & or = inside it is
				// percent-encoded and cannot split the relay's own query into extra parameters.
				fullUrl += "&url=" + safeUrl(urlNotSafe);
				url = new URL( fullUrl );
			} else {
				url = new URL( safeUrl(urlNotSafe) );
			}
			
		    // Any failure here, such as a connection error, a timeout or an unparseable response,
		    // only prints the stack trace and leaves doc null, which is what triggers the next
		    // source.
		    try {
		    	URLConnection connection = url.openConnection();
		    	// Both timeouts are in milliseconds, so each attempt may spend up to 10 s
		    	// connecting and 10 s on each read; three failing attempts can take a minute or
		    	// more before the method gives up.
		    	connection.setConnectTimeout(10000);
		    	connection.setReadTimeout(10000);
		    	doc = docBuilder.parse(connection.getInputStream());
		    } catch (Exception e) {
    			e.printStackTrace();		    	
		    }

		    /*
		     * Try IP of the relay server second.....
		     */
		    if (doc == null) {
		    	try {
				    // Same query as the first attempt, but aimed at the relay's numeric address,
				    // so this attempt needs no name lookup for the relay itself.
				    String fullUrl2 = defaultURLIP + "?installation=" + installationId + "&version="+appVersion+"&type=" + type + "&symbol=" + symbol + "&lat=" + latitude + "&lon=" + longitude+"&url=" + safeUrl(urlNotSafe);
				    url = new URL( fullUrl2 );
			    	URLConnection connection = url.openConnection();
			    	connection.setConnectTimeout(10000);
			    	connection.setReadTimeout(10000);
			    	doc = docBuilder.parse(connection.getInputStream());
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    	}
		    }
		    
		    /*
		     * Lastly try the original URL directly
		     */
		    if (doc == null) {
		    	// This constructor sits outside the inner try, so a malformed URL escapes to the
		    	// outer catch and makes the method return null rather than throw.
		    	url = new URL( safeUrl(urlNotSafe) );
			    try {
			    	URLConnection connection = url.openConnection();
			    	connection.setConnectTimeout(10000);
			    	connection.setReadTimeout(10000);
			    	doc = docBuilder.parse(connection.getInputStream());
			    } catch (Exception e) {
	    			e.printStackTrace();		    	
			    }
		    }
		    
		    /*
		     * Give up if none of them work...
		     */
		    if (doc == null) {
		    	// Throwing this type lets callers tell the no-source case apart from the null
		    	// returned for a document that could not be read.
		    	throw new UnknownHostException();
		    }
		    
			// Merging adjacent text nodes first ensures each getFirstChild().getNodeValue() below
			// reads an element's whole text from one node.
			doc.getDocumentElement().normalize();
			
			// Get root element.
			Node rootNode = doc.getDocumentElement();
	        NodeList rootNodesList = rootNode.getChildNodes();
	        
	        // Main loop iterating through elements at the root level.
	        for (int i = 0; i < rootNodesList.getLength(); i++) {
	        	Node childNode = rootNodesList.item(i);
	        	// Child lists also contain whitespace text and comment nodes, so only elements are
	        	// examined. Names are compared ignoring case, and elements with unrecognised names
	        	// are skipped.
	        	if (childNode.getNodeType() == Node.ELEMENT_NODE) {
		        	
		        	if (childNode.getNodeName().equalsIgnoreCase("location")) {
		        		NodeList locationNodesList = childNode.getChildNodes();
		        		for (int j = 0; j < locationNodesList.getLength(); j++) {
		    	        	Node locationNode = locationNodesList.item(j);
		    	        	if (locationNode.getNodeType() == Node.ELEMENT_NODE) {
		    	        		
		    	        		if (locationNode.getNodeName().equalsIgnoreCase("name")) {
		    	        			// getFirstChild is null for an empty element, so an empty
		    	        			// name, type or country raises a NullPointerException and the
		    	        			// method returns null.
		    	        			forecast.setName(locationNode.getFirstChild().getNodeValue());
		    	        		} else if (locationNode.getNodeName().equalsIgnoreCase("type")) {
		    	        			forecast.setType(locationNode.getFirstChild().getNodeValue());
		    	        		} else if (locationNode.getNodeName().equalsIgnoreCase("country")) {
		    	        			forecast.setCountry(locationNode.getFirstChild().getNodeValue());
		    	        		} else if (locationNode.getNodeName().equalsIgnoreCase("timezone")) {
		    	        			forecast.setTimezoneId(locationNode.getAttributes().getNamedItem("id").getNodeValue());
		    	        			// The offset text is read as a whole number, for example "120"
		    	        			// gives 120; a value such as "90.5" throws
		    	        			// NumberFormatException and the whole result becomes null.
		    	        			forecast.setTimezoneOffsetMinutes( Integer.valueOf(locationNode.getAttributes().getNamedItem("utcoffsetMinutes").getNodeValue()) );    	        			
		    	        		} else if (locationNode.getNodeName().equalsIgnoreCase("location")) {
		    	        			// A location element nested inside location carries its data
		    	        			// as attributes, and all five are required. getNamedItem
		    	        			// returns null for a missing attribute, and the getNodeValue
		    	        			// call on that null then fails.
		    	        			forecast.setLocationAltitude( Integer.valueOf(locationNode.getAttributes().getNamedItem("altitude").getNodeValue()) );
		    	        			forecast.setLocationLat( Float.valueOf(locationNode.getAttributes().getNamedItem("latitude").getNodeValue()) );
		    	        			forecast.setLocationLon( Float.valueOf(locationNode.getAttributes().getNamedItem("longitude").getNodeValue()) );
		    	        			forecast.setLocationGeobase( locationNode.getAttributes().getNamedItem("geobase").getNodeValue() );
		    	        			forecast.setLocationGeobaseId( locationNode.getAttributes().getNamedItem("geobaseid").getNodeValue() );
		    	        		}
		    	        		
		    	        	}
		    	        }
		        	} else if (childNode.getNodeName().equalsIgnoreCase("credit")) {
		        		NodeList creditNodesList = childNode.getChildNodes();
		        		for (int j = 0; j < creditNodesList.getLength(); j++) {
		    	        	Node creditNode = creditNodesList.item(j);
		    	        	if (creditNode.getNodeType() == Node.ELEMENT_NODE) {
		    	        		if (creditNode.getNodeName().equalsIgnoreCase("link")) {
		    	        			// When credit holds several link elements, the text and url of
		    	        			// the last one win.
		    	        			forecast.setCreditText( creditNode.getAttributes().getNamedItem("text").getNodeValue() );
		    	        			forecast.setCreditUrl( creditNode.getAttributes().getNamedItem("url").getNodeValue() );
		    	        		}
		    	        	}
		        		}
		        	} else if (childNode.getNodeName().equalsIgnoreCase("links")) {
		        		NodeList linksNodesList = childNode.getChildNodes();
		        		for (int j = 0; j < linksNodesList.getLength(); j++) {
		    	        	Node linksNode = linksNodesList.item(j);
		    	        	if (linksNode.getNodeType() == Node.ELEMENT_NODE) {
		    	        		if (linksNode.getNodeName().equalsIgnoreCase("link")) {
		    	        			// Each link's id is compared against six names in turn.
		    	        			// Unmatched ids are ignored, a repeated id overwrites the
		    	        			// earlier url, and a link without an id attribute fails the
		    	        			// whole parse.
		    	        			if (linksNode.getAttributes().getNamedItem("id").getNodeValue().equalsIgnoreCase("xmlSource")) 
		    	        				forecast.setLinksXmlSource( linksNode.getAttributes().getNamedItem("url").getNodeValue() );
		    	        			if (linksNode.getAttributes().getNamedItem("id").getNodeValue().equalsIgnoreCase("overview")) 
		    	        				forecast.setLinksOverview( linksNode.getAttributes().getNamedItem("url").getNodeValue() );
		    	        			if (linksNode.getAttributes().getNamedItem("id").getNodeValue().equalsIgnoreCase("hourByHour")) 
		    	        				forecast.setLinksHourByHour( linksNode.getAttributes().getNamedItem("url").getNodeValue() );
		    	        			if (linksNode.getAttributes().getNamedItem("id").getNodeValue().equalsIgnoreCase("weekend")) 
		    	        				forecast.setLinksWeekend( linksNode.getAttributes().getNamedItem("url").getNodeValue() );
		    	        			if (linksNode.getAttributes().getNamedItem("id").getNodeValue().equalsIgnoreCase("longTermForecast")) 
		    	        				forecast.setLinksLongTermForecast( linksNode.getAttributes().getNamedItem("url").getNodeValue() );
		    	        			if (linksNode.getAttributes().getNamedItem("id").getNodeValue().equalsIgnoreCase("radar")) 
		    	        				forecast.setLinksRadar( linksNode.getAttributes().getNamedItem("url").getNodeValue() );
		    	        		}
		    	        	}
		        		}
		        		
		        	} else if (childNode.getNodeName().equalsIgnoreCase("meta")) {
		        		NodeList metaNodesList = childNode.getChildNodes();
		        		for (int j = 0; j < metaNodesList.getLength(); j++) {
		    	        	Node metaNode = metaNodesList.item(j);
		    	        	if (metaNode.getNodeType() == Node.ELEMENT_NODE) {
		    	        		// Both times are stored as the raw element text; no date parsing
		    	        		// happens here.
		    	        		if (metaNode.getNodeName().equalsIgnoreCase("lastupdate")) 
		    	        			forecast.setLastUpdated(metaNode.getFirstChild().getNodeValue());
		    	        		else if (metaNode.getNodeName().equalsIgnoreCase("nextupdate")) 
		    	        			forecast.setNextUpdate(metaNode.getFirstChild().getNodeValue());
		    	        	}
		        		}

		        	} else if (childNode.getNodeName().equalsIgnoreCase("forecast")) {
		        		
		        		// The forecast element may hold a text section, a tabular section or both;
		        		// each section is read independently and appends its entries in document
		        		// order.
		        		NodeList weekendNodesList = childNode.getChildNodes();
		        		for (int j = 0; j < weekendNodesList.getLength(); j++) {
		    	        	Node weekendNode = weekendNodesList.item(j);
		    	        	if (weekendNode.getNodeType() == Node.ELEMENT_NODE) {
		    	        		// Weekend text or tabular?
		    	        		if (weekendNode.getNodeName().equalsIgnoreCase("text")) {
		    	        			// Inside text, each location element names a place, and every
		    	        			// element child of that location is one period.
		    	        			NodeList weekendTextNodesList = weekendNode.getChildNodes();
		    	        			for (int k = 0; k < weekendTextNodesList.getLength(); k++) {
		    	        				Node weekendTextNode = weekendTextNodesList.item(k);
		    	        				if (weekendTextNode.getNodeType() == Node.ELEMENT_NODE) {
		    	        					if (weekendTextNode.getNodeName().equalsIgnoreCase("location")) {
		    	        						String weekendTextLocationName = weekendTextNode.getAttributes().getNamedItem("name").getNodeValue();
			    	        					NodeList weekendTextLocationNodesList = weekendTextNode.getChildNodes();
			    	        					for (int l = 0; l < weekendTextLocationNodesList.getLength(); l++) {
			    	        						Node weekendTextLocationNode = weekendTextLocationNodesList.item(l);
			    	        						if (weekendTextLocationNode.getNodeType() == Node.ELEMENT_NODE) {
			    	        							// One bean is created per period child, whatever its
			    	        							// element name. from and to are required, while
			    	        							// title and body stay unset when absent.
			    	        							YrTextForecast textForecast = new YrTextForecast();
			    	        							textForecast.setName(weekendTextLocationName);
			    	        							textForecast.setFrom(weekendTextLocationNode.getAttributes().getNamedItem("from").getNodeValue());
			    	        							textForecast.setTo(weekendTextLocationNode.getAttributes().getNamedItem("to").getNodeValue());
			    	        							
			    	        							NodeList textTextNodesList = weekendTextLocationNode.getChildNodes();
			    	        							for (int m = 0; m < textTextNodesList.getLength(); m++) {
			    	        								Node textTextNode = textTextNodesList.item(m);
			    	        								if (textTextNode.getNodeType() == Node.ELEMENT_NODE) {
			    	        									if (textTextNode.getNodeName().equalsIgnoreCase("title")) {
			    	        										textForecast.setTitle(textTextNode.getFirstChild().getNodeValue());
			    	        									} else if (textTextNode.getNodeName().equalsIgnoreCase("body")) {
			    	        										textForecast.setBody(textTextNode.getFirstChild().getNodeValue());
			    	        									}
			    	        								}
			    	        							}
			    	        							// Each text period is added as soon as its children
			    	        							// are read, so entries from several locations appear
			    	        							// in the order they occur in the document.
			    	        							forecast.addTextForecasts(textForecast);
			    	        						}
			    	        					}

				    	        			}
		    	        				}
		    	        			}

		    	        		} else if (weekendNode.getNodeName().equalsIgnoreCase("tabular")) {
		    	        			NodeList weekendTabularNodesList = weekendNode.getChildNodes();
		    	        			for (int k = 0; k < weekendTabularNodesList.getLength(); k++) {
		    	        				Node weekendTabularNode = weekendTabularNodesList.item(k);
		    	        				if (weekendTabularNode.getNodeType() == Node.ELEMENT_NODE) {
		    	        					if (weekendTabularNode.getNodeName().equalsIgnoreCase("time")) {
			    	        					// Each time element becomes one entry with required
			    	        					// from, to and an integer period. Child elements
			    	        					// fill only the fields they name, so an absent
			    	        					// windSpeed leaves those setters uncalled.
			    	        					YrTabularForecast tabForecast = new YrTabularForecast();
		    	        						tabForecast.setFrom(weekendTabularNode.getAttributes().getNamedItem("from").getNodeValue());
		    	        						tabForecast.setTo(weekendTabularNode.getAttributes().getNamedItem("to").getNodeValue());
		    	        						tabForecast.setPeriod(Integer.valueOf(weekendTabularNode.getAttributes().getNamedItem("period").getNodeValue()));
			    	        					
			    	        					NodeList weekendTabularTimeNodesList = weekendTabularNode.getChildNodes();
			    	        					for (int l = 0; l < weekendTabularTimeNodesList.getLength(); l++) {
			    	        						Node tabularNode = weekendTabularTimeNodesList.item(l);
			    	        						if (tabularNode.getNodeType() == Node.ELEMENT_NODE) {
			    	        							if (tabularNode.getNodeName().equalsIgnoreCase("symbol")) {
			    	        								// Symbol number must be an integer string; pressure,
			    	        								// temperature, wind and precipitation values are
			    	        								// read with Float.valueOf, so "1013.2" becomes
			    	        								// 1013.2f.
			    	        								tabForecast.setSymbol(Integer.valueOf(tabularNode.getAttributes().getNamedItem("number").getNodeValue()));
			    	        								tabForecast.setSymbolName(tabularNode.getAttributes().getNamedItem("name").getNodeValue());
			    	        							} else if (tabularNode.getNodeName().equalsIgnoreCase("precipitation")) {
			    	        								tabForecast.setPrecipitation(Float.valueOf(tabularNode.getAttributes().getNamedItem("value").getNodeValue()));
			    	        							} else if (tabularNode.getNodeName().equalsIgnoreCase("windDirection")) {
			    	        								tabForecast.setWindDirectionDeg(Float.valueOf(tabularNode.getAttributes().getNamedItem("deg").getNodeValue()));
			    	        								tabForecast.setWindDirectionCode(tabularNode.getAttributes().getNamedItem("code").getNodeValue());
			    	        								tabForecast.setWindDirectionName(tabularNode.getAttributes().getNamedItem("name").getNodeValue());
			    	        							} else if (tabularNode.getNodeName().equalsIgnoreCase("windSpeed")) {
			    	        								tabForecast.setWindSpeed(Float.valueOf(tabularNode.getAttributes().getNamedItem("mps").getNodeValue()));
			    	        								tabForecast.setWindSpeedName(tabularNode.getAttributes().getNamedItem("name").getNodeValue());
			    	        							} else if (tabularNode.getNodeName().equalsIgnoreCase("temperature")) {
			    	        								tabForecast.setTemperature(Float.valueOf(tabularNode.getAttributes().getNamedItem("value").getNodeValue()));
			    	        								tabForecast.setTemperatureUnit(tabularNode.getAttributes().getNamedItem("unit").getNodeValue());
			    	        							} else if (tabularNode.getNodeName().equalsIgnoreCase("pressure")) {
			    	        								tabForecast.setPressure(Float.valueOf(tabularNode.getAttributes().getNamedItem("value").getNodeValue()));
			    	        								tabForecast.setPressureUnit(tabularNode.getAttributes().getNamedItem("unit").getNodeValue());
			    	        							}
			    	        						}
			    	        					}
			    	        					forecast.addTabularForecasts(tabForecast);
		    	        					}

		    	        				}
		    	        			}
		    	        		}
		    	        	}
		        		}
		        		
		        	} else if (childNode.getNodeName().equalsIgnoreCase("sun")) {
		        		// When rise or set is absent, getNamedItem returns null and getNodeValue
		        		// throws, and the catch then looks for the polar-day and polar-night flags
		        		// instead. If rise exists but set does not, sunrise is already stored
		        		// before the fallback runs.
		        		try {
		        			forecast.setSunrise(childNode.getAttributes().getNamedItem("rise").getNodeValue());
		        			forecast.setSunset(childNode.getAttributes().getNamedItem("set").getNodeValue());
		        		} catch (Exception e) {
		        			try {
		        				// Each flag is read in its own try, so a missing never_rise does
		        				// not stop never_set from being checked. Only the text "true", in
		        				// any letter case, sets a flag.
		        				String sun_never_rise = childNode.getAttributes().getNamedItem("never_rise").getNodeValue();
		        				if ("true".equalsIgnoreCase(sun_never_rise)) {
		        					forecast.setSun_never_rise(true);
		        				}
		        			} catch (Exception e1) {
		        			}
		        			try {
		        				String sun_never_set = childNode.getAttributes().getNamedItem("never_set").getNodeValue();
		        				if ("true".equalsIgnoreCase(sun_never_set)) {
		        					forecast.setSun_never_set(true);
		        				}
		        			} catch (Exception e1) {
		        			}
		        		}
		        			
		        	}

	        	}
	        }

		    
		} catch (UnknownHostException e) {
			// Rethrown here so the generic catch below cannot turn the no-source case into a null
			// result.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			// Any other failure, including one partway through the tree walk, discards the partly
			// filled bean, so callers never receive a half-read forecast.
			forecast = null;

		}

		return forecast;
	}
	
	/**
	 * Example: "Oslo, United States/a b" first becomes "Oslo,_USA/a_b". Encoding then gives
	 * "Oslo%2C_USA%2Fa_b", and restoring slashes yields "Oslo%2C_USA/a_b". The replaced patterns
	 * contain no regex metacharacters, so replaceAll matches them literally. The one-argument
	 * encode uses the platform default charset, and a null url throws NullPointerException.
	 */
	private static String safeUrl(String url) {
		return URLEncoder.encode( url.replaceAll("United States", "USA").replaceAll(" ", "_") ).replaceAll("%2F", "/").replaceAll("%3A", ":");
	}


	public static void main(String[] args) {
		int sum5 = 0;
		int sum10percent = 0;
		for (int i=0; i<150000; i++) {
			int r = (int) Math.round( Math.random() * 100000 );
			if (r <= 10000) {
				sum10percent++;
			} else {
				sum5++;
			}
		}
	}
}

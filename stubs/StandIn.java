/*
 * StandIn: one small HTTP server that stands in for the servers the app talks to and that cannot be
 * had here. The app reaches it as its HTTP proxy (-Dhttp.proxyHost/-Dhttp.proxyPort), so each
 * request line holds the full URL, and it answers by host and path:
 *  - the forecast relay, any host, /yr/get.php?...&url=<place URL> (also on its fixed IP address),
 *    and the place URLs themselves, http://www.yr.no/place/.../forecast.xml or /sted/.../varsel.xml:
 *    a forecast document made up here from the place (src/main/res/raw/noregsmall and world), the
 *    clock, the date and the period. Plausible values, not real weather. Unknown places give 404.
 *  - Geonames, http://ws.geonames.org/search?q=... (world file places whose name holds q) and
 *    /findNearbyPlaceName?lat=...&lng=... (nearest place of both files).
 *  - the message mirror, any host, /yr/msg_<kind>_<version>.txt: that file from a folder, else 404.
 *  - the log server, any host, /yr/add2log.php: prints the POSTed log.
 * Run: java stubs/StandIn.java <port> [messagesFolder [rawFolder]]
 * In tests: HttpServer s = StandIn.start(port, messagesFolder); ... s.stop(0);
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandIn implements HttpHandler {

	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	private static final Pattern MESSAGE = Pattern.compile("/yr/(msg_[\\w.-]+\\.txt)");
	private static final String[][] SYMBOLS = { {}, { "Clear sky", "Klarvær" }, { "Fair", "Lettskyet" },
			{ "Partly cloudy", "Delvis skyet" }, { "Cloudy", "Skyet" }, { "Rain showers", "Regnbyger" },
			{ "Rain showers with thunder", "Regnbyger med torden" }, { "Sleet showers", "Sluddbyger" },
			{ "Snow showers", "Snøbyger" }, { "Rain", "Regn" }, { "Heavy rain", "Kraftig regn" },
			{ "Rain and thunder", "Regn og torden" }, { "Sleet", "Sludd" }, { "Snow", "Snø" },
			{ "Snow and thunder", "Snø og torden" }, { "Fog", "Tåke" } };
	private static final double[] BEAUFORT = { 0.3, 1.6, 3.4, 5.5, 8.0, 10.8, 13.9, 17.2, 20.8, 24.5, 28.5, 32.7 };
	private static final String[][] WIND = { { "Calm", "Light air", "Light breeze", "Gentle breeze", "Moderate breeze",
			"Fresh breeze", "Strong breeze", "Near gale", "Gale", "Strong gale", "Storm", "Violent storm", "Hurricane" },
			{ "Stille", "Flau vind", "Svak vind", "Lett bris", "Laber bris", "Frisk bris", "Liten kuling", "Stiv kuling",
			"Sterk kuling", "Liten storm", "Full storm", "Sterk storm", "Orkan" } };
	private static final String[] CODES = { "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW",
			"W", "WNW", "NW", "NNW" };
	private static final String[][] POINTS = { { "North", "East", "South", "West" }, { "Nord", "Øst", "Sør", "Vest" } };

	private final File messages;
	private final File raw;

	private StandIn(File messages, File raw) {
		this.messages = messages;
		this.raw = raw;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null,
				new File(args.length > 2 ? args[2] : "src/main/res/raw"));
		System.out.println("StandIn listening on 127.0.0.1:" + args[0]);
	}

	public static HttpServer start(int port, File messagesFolder) throws IOException {
		return start(port, messagesFolder, new File("src/main/res/raw"));
	}

	public static HttpServer start(int port, File messagesFolder, File rawFolder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new StandIn(messagesFolder, rawFolder));
		server.start();
		return server;
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestURI().getHost() == null ? ex.getRequestHeaders().getFirst("Host") : ex.getRequestURI().getHost();
			String path = ex.getRequestURI().getPath();
			Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
			Matcher m = MESSAGE.matcher(path);
			if (path.equals("/yr/get.php")) {
				String url = first(q, "url", null);
				if (url == null) {
					send(ex, 400, "text/plain", "url missing\n");
				} else {
					int s = url.indexOf('/', url.indexOf("://") + 3);
					forecast(ex, s < 0 ? "" : url.substring(url.indexOf("://") + 3, s), s < 0 ? "" : url.substring(s));
				}
			} else if (path.startsWith("/place/") || path.startsWith("/sted/")) {
				forecast(ex, host, path);
			} else if (host != null && host.contains("geonames") && (path.equals("/search") || path.equals("/findNearbyPlaceName"))) {
				geonames(ex, path.equals("/search"), q);
			} else if (m.matches() && messages != null && new File(messages, m.group(1)).isFile()) {
				send(ex, 200, "text/plain", new String(Files.readAllBytes(new File(messages, m.group(1)).toPath()), StandardCharsets.UTF_8));
			} else if (path.equals("/yr/add2log.php") && ex.getRequestMethod().equals("POST")) {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				StringBuilder sb = new StringBuilder("StandIn log server got a log from " + host + ":\n");
				for (Map.Entry<String, List<String>> e : query(body).entrySet()) {
					sb.append("  ").append(e.getKey()).append(" = ").append(String.join(", ", e.getValue()).replace("\n", "\n    ")).append('\n');
				}
				System.out.print(sb);
				send(ex, 200, "text/plain", "OK\n");
			} else {
				send(ex, 404, "text/plain", "Not found: " + ex.getRequestURI() + "\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", e + "\n");
		}
	}

	/* ---------------- places ---------------- */

	private static class Place {
		String name, typeNo, typeEn, country, region, fcode, bokmal, engelsk;
		double lat, lon;
		int alt;
		boolean norway;
	}

	private List<Place> places(boolean withNorway) throws IOException {
		List<Place> list = new ArrayList<Place>();
		if (withNorway) {
			for (String[] c : rows("noregsmall", 11)) {
				Place p = place(c[1], c[3], c[3], "Norway", c[5], "PPL", c[6], c[7], c[8], c[9], c[10]);
				p.norway = true;
				list.add(p);
			}
		}
		for (String[] c : rows("world", 18)) {
			String name = !c[3].isEmpty() ? c[3] : !c[2].isEmpty() ? c[2] : c[1];
			String[] seg = segments(c[17]);
			list.add(place(name, c[6], c[7].isEmpty() ? c[6] : c[7], c[10], seg.length > 3 ? seg[2] : "",
					c[5].isEmpty() ? "PPL" : c[5], c[12], c[13], c[14], c[16], c[17]));
		}
		return list;
	}

	private List<String[]> rows(String file, int columns) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		List<String> lines = Files.readAllLines(new File(raw, file).toPath(), StandardCharsets.UTF_8);
		for (int i = 1; i < lines.size(); i++) {
			String[] c = lines.get(i).split("\t", -1);
			if (c.length >= columns) {
				rows.add(c);
			}
		}
		return rows;
	}

	private static Place place(String name, String typeNo, String typeEn, String country, String region, String fcode,
			String lat, String lon, String alt, String bokmal, String engelsk) {
		Place p = new Place();
		p.name = name.trim();
		p.typeNo = typeNo;
		p.typeEn = typeEn;
		p.country = country;
		p.region = region.replace('_', ' ');
		p.fcode = fcode;
		p.lat = Double.parseDouble(lat);
		p.lon = Double.parseDouble(lon);
		p.alt = alt.trim().isEmpty() ? 0 : (int) Math.round(Double.parseDouble(alt));
		p.bokmal = bokmal;
		p.engelsk = engelsk;
		return p;
	}

	/** The path segments after the host of a place URL, e.g. [place, Norway, Oslo, Oslo, Oslo, forecast.xml]. */
	private static String[] segments(String url) {
		int s = url.indexOf('/', url.indexOf("://") + 3);
		return s < 0 ? new String[0] : url.substring(s + 1).split("/");
	}

	private static String key(String s) {
		return s.trim().replace(' ', '_').replace("United_States", "USA").toLowerCase(Locale.ROOT);
	}

	/** The place a forecast URL path stands for: the same URL in a place file, else the same name in the same country. */
	private Place find(String path) throws IOException {
		String[] seg = path.substring(1).split("/");
		if (seg.length < 4) {
			return null;
		}
		Place byName = null;
		for (Place p : places(true)) {
			boolean country = key(p.country).equals(key(seg[1]));
			for (String url : new String[] { p.bokmal, p.engelsk }) {
				String[] s = segments(url);
				if (key(String.join("/", s)).equals(key(path.substring(1)))) {
					return p;
				}
				country |= s.length > 1 && key(s[1]).equals(key(seg[1]));
			}
			if (byName == null && country && key(p.name).equals(key(seg[seg.length - 2]))) {
				byName = p;
			}
		}
		return byName;
	}

	/* ---------------- forecast ---------------- */

	private void forecast(HttpExchange ex, String host, String path) throws IOException {
		Place p = host.endsWith("yr.no") ? find(path) : null;
		if (p == null) {
			send(ex, 404, "text/plain", "No such place: " + host + path + "\n");
			return;
		}
		String[] seg = path.substring(1).split("/");
		int no = seg[0].equals("sted") ? 1 : 0;
		String base = "http://www.yr.no" + path.substring(0, path.lastIndexOf('/') + 1).replace(' ', '_');
		ZoneId zone = zone(p);
		ZonedDateTime now = ZonedDateTime.now(zone);
		LocalDateTime start = now.toLocalDateTime().truncatedTo(ChronoUnit.HOURS).withHour(now.getHour() / 6 * 6);

		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<weatherdata>\n<location>\n");
		x.append("<name>").append(esc(p.name)).append("</name>\n<type>").append(esc(no == 1 ? p.typeNo : p.typeEn)).append("</type>\n");
		x.append("<country>").append(esc(seg[1].replace('_', ' '))).append("</country>\n");
		x.append("<timezone id=\"").append(zone.getId()).append("\" utcoffsetMinutes=\"").append(now.getOffset().getTotalSeconds() / 60).append("\"/>\n");
		x.append("<location altitude=\"").append(p.alt).append("\" latitude=\"").append(p.lat).append("\" longitude=\"").append(p.lon)
				.append("\" geobase=\"").append(p.norway ? "ssr" : "geonames").append("\" geobaseid=\"").append(Math.abs((p.name + p.country).hashCode()) % 10000000).append("\"/>\n</location>\n");
		x.append("<credit><link text=\"").append(no == 1 ? "Oppdiktet varsel fra StandIn, ikke ekte vær" : "Made-up forecast from StandIn, not real weather")
				.append("\" url=\"").append(esc(base)).append("\"/></credit>\n<links>\n");
		String[][] links = { { "xmlSource", no == 1 ? "varsel.xml" : "forecast.xml" }, { "overview", "" },
				{ "hourByHour", no == 1 ? "time_for_time.html" : "hour_by_hour.html" }, { "weekend", no == 1 ? "helg.html" : "weekend.html" },
				{ "longTermForecast", no == 1 ? "langtidsvarsel.html" : "long.html" }, { "radar", "radar.html" } };
		for (String[] l : links) {
			if (p.norway || !l[0].equals("radar")) {
				x.append("<link id=\"").append(l[0]).append("\" url=\"").append(esc(base + l[1])).append("\"/>\n");
			}
		}
		x.append("</links>\n<meta>\n<lastupdate>").append(ISO.format(start)).append("</lastupdate>\n<nextupdate>")
				.append(ISO.format(start.plusHours(6))).append("</nextupdate>\n</meta>\n");
		x.append(sun(p, now.toLocalDate(), zone)).append("<forecast>\n");

		if (p.norway) {
			x.append("<text>\n<location name=\"").append(esc(p.region)).append("\">\n");
			for (int d = 0; d < 3; d++) {
				LocalDate day = now.toLocalDate().plusDays(d);
				double lo = 99, hi = -99;
				for (int i = 0; i < 4; i++) {
					lo = Math.min(lo, weather(p, day, i).temp);
					hi = Math.max(hi, weather(p, day, i).temp);
				}
				Weather w = weather(p, day, 2);
				String title = day.getDayOfWeek().getDisplayName(TextStyle.FULL, no == 1 ? new Locale("nb") : Locale.ENGLISH);
				x.append("<time from=\"").append(ISO.format(day.atStartOfDay())).append("\" to=\"").append(ISO.format(day.plusDays(1).atStartOfDay()))
						.append("\">\n<title>").append(esc(title.substring(0, 1).toUpperCase() + title.substring(1))).append("</title>\n<body>")
						.append(esc((w.mps < BEAUFORT[0] ? wind(w.mps, no) : direction(w.deg, no) + " " + wind(w.mps, no).toLowerCase()) + ". " + SYMBOLS[w.symbol][no] + ". "
						+ Math.round(lo) + (no == 1 ? " til " : " to ") + Math.round(hi) + (no == 1 ? " grader." : " degrees.")))
						.append("</body>\n</time>\n");
			}
			x.append("</location>\n</text>\n");
		}

		x.append("<tabular>\n");
		for (LocalDateTime t = start; t.isBefore(start.toLocalDate().plusDays(9).atStartOfDay()); t = t.plusHours(6)) {
			int period = t.getHour() / 6;
			Weather w = weather(p, t.toLocalDate(), period);
			int dir = (int) Math.round(w.deg / 22.5) % 16;
			x.append("<time from=\"").append(ISO.format(t)).append("\" to=\"").append(ISO.format(t.plusHours(6))).append("\" period=\"").append(period).append("\">\n");
			x.append("<symbol number=\"").append(w.symbol).append("\" name=\"").append(SYMBOLS[w.symbol][no]).append("\"/>\n");
			x.append("<precipitation value=\"").append(w.precip).append("\"/>\n");
			x.append("<windDirection deg=\"").append(w.deg).append("\" code=\"").append(CODES[dir]).append("\" name=\"").append(direction(w.deg, no)).append("\"/>\n");
			x.append("<windSpeed mps=\"").append(w.mps).append("\" name=\"").append(wind(w.mps, no)).append("\"/>\n");
			x.append("<temperature unit=\"celsius\" value=\"").append(Math.round(w.temp)).append("\"/>\n");
			x.append("<pressure unit=\"hPa\" value=\"").append(w.hpa).append("\"/>\n</time>\n");
		}
		x.append("</tabular>\n</forecast>\n</weatherdata>\n");
		send(ex, 200, "text/xml", x.toString());
	}

	/** Norway's zone; else a zone named after the place or its region; else one of the same country's places near in offset; else by longitude. */
	private ZoneId zone(Place p) throws IOException {
		if (p.norway) {
			return ZoneId.of("Europe/Oslo");
		}
		ZoneId z = zoneNamed(p.name);
		if (z == null) {
			z = zoneNamed(p.region);
		}
		for (Place o : places(false)) {
			ZoneId oz = zoneNamed(o.name);
			if (z == null && oz != null && o.country.equals(p.country)
					&& Math.abs(oz.getRules().getStandardOffset(Instant.now()).getTotalSeconds() / 3600.0 - p.lon / 15) < 2) {
				z = oz;
			}
		}
		return z != null ? z : ZoneId.of(String.format("Etc/GMT%+d", -Math.round(p.lon / 15)));
	}

	private static ZoneId zoneNamed(String name) {
		for (String id : ZoneId.getAvailableZoneIds()) {
			if (id.contains("/") && !id.startsWith("Etc/") && !id.startsWith("SystemV/")
					&& id.substring(id.lastIndexOf('/') + 1).equalsIgnoreCase(name.trim().replace(' ', '_'))) {
				return ZoneId.of(id);
			}
		}
		return null;
	}

	/** Sunrise and sunset from the solar declination and hour angle, with a simple equation of time. */
	private static String sun(Place p, LocalDate date, ZoneId zone) {
		int n = date.getDayOfYear();
		double decl = Math.toRadians(-23.44) * Math.cos(2 * Math.PI * (n + 10) / 365.0);
		double lat = Math.toRadians(p.lat);
		double cosH = (Math.sin(Math.toRadians(-0.833)) - Math.sin(lat) * Math.sin(decl)) / (Math.cos(lat) * Math.cos(decl));
		if (cosH > 1) {
			return "<sun never_rise=\"true\"/>\n";
		} else if (cosH < -1) {
			return "<sun never_set=\"true\"/>\n";
		}
		double b = 2 * Math.PI * (n - 81) / 364.0;
		double noon = 720 - 4 * p.lon - (9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b));
		double half = 4 * Math.toDegrees(Math.acos(cosH));
		ZonedDateTime midnight = date.atStartOfDay(ZoneOffset.UTC);
		return "<sun rise=\"" + ISO.format(midnight.plusSeconds(Math.round((noon - half) * 60)).withZoneSameInstant(zone))
				+ "\" set=\"" + ISO.format(midnight.plusSeconds(Math.round((noon + half) * 60)).withZoneSameInstant(zone)) + "\"/>\n";
	}

	private static class Weather {
		double temp, precip, deg, mps, hpa;
		int symbol;
	}

	/** Weather for a place, day and period: a climate from latitude, season, altitude and time of day, with noise seeded by place and day. */
	private static Weather weather(Place p, LocalDate day, int period) {
		Random d = new Random((p.name + p.country + day).hashCode());
		Random r = new Random((p.name + p.country + day + period).hashCode());
		double wet = d.nextDouble(), dayWind = 0.5 + Math.pow(d.nextDouble(), 1.5) * 10, dayDir = d.nextDouble() * 360, dayTemp = d.nextGaussian() * 3;
		double season = Math.cos(2 * Math.PI * (day.getDayOfYear() - 200) / 365.25) * Math.signum(p.lat);
		Weather w = new Weather();
		w.temp = 28 - 0.5 * Math.max(0, Math.abs(p.lat) - 15) + Math.min(0.15 * Math.abs(p.lat), 10) * season
				+ new double[] { -2.5, 0.5, 3, 0 }[period] * (1 - wet / 2) - 0.0065 * p.alt + dayTemp + r.nextGaussian();
		double clouds = 0.7 * wet + 0.3 * r.nextDouble(), x = r.nextDouble();
		if (clouds < 0.25) {
			w.symbol = 1;
		} else if (clouds < 0.4) {
			w.symbol = 2;
		} else if (clouds < 0.55) {
			w.symbol = 3;
		} else if (clouds < 0.7) {
			w.symbol = period == 0 && x < 0.3 ? 15 : 4;
		} else if (clouds < 0.82) {
			w.symbol = w.temp < 0 ? 8 : w.temp < 2 ? 7 : w.temp > 18 && x < 0.3 ? 6 : 5;
			w.precip = 0.1 + x * 1.5;
		} else {
			w.symbol = w.temp < 0 ? 13 : w.temp < 2 ? 12 : clouds < 0.93 ? 9 : w.temp > 15 ? 11 : 10;
			w.precip = w.symbol == 10 || w.symbol == 11 ? 5 + x * 10 : 0.5 + x * 4;
		}
		w.precip = Math.round(w.precip * 10) / 10.0;
		w.mps = Math.round(Math.max(0, dayWind + r.nextGaussian() * 1.5) * 10) / 10.0;
		w.deg = Math.round(((dayDir + r.nextGaussian() * 30) % 360 + 360) % 360 * 10) / 10.0;
		w.hpa = Math.round((1030 - 35 * wet + r.nextGaussian() * 2) * 10) / 10.0;
		return w;
	}

	private static String wind(double mps, int no) {
		int i = 0;
		while (i < BEAUFORT.length && mps >= BEAUFORT[i]) {
			i++;
		}
		return WIND[no][i];
	}

	/** "NNE" gives "North-northeast" or "Nord-nordøst". */
	private static String direction(double deg, int no) {
		String code = CODES[(int) Math.round(deg / 22.5) % 16], s = "";
		for (int i = 0; i < code.length(); i++) {
			String word = POINTS[no]["NESW".indexOf(code.charAt(i))];
			s += i == 0 ? word : word.toLowerCase();
			if (i == 0 && code.length() == 3) {
				s += "-";
			}
		}
		return s;
	}

	/* ---------------- Geonames ---------------- */

	private void geonames(HttpExchange ex, boolean search, Map<String, List<String>> q) throws IOException {
		List<Place> found = new ArrayList<Place>();
		List<Double> distances = new ArrayList<Double>();
		// Real GeoNames answers with an error when no username parameter is given; this server
		// ignores username and every parameter it does not read here.
		int max = Integer.parseInt(first(q, "maxRows", search ? "100" : "1"));
		if (search) {
			String text = first(q, "q", "").toLowerCase();
			List<String> codes = q.get("featureCode");
			for (Place p : places(false)) {
				if (p.name.toLowerCase().contains(text) && (codes == null || codes.contains(p.fcode)) && found.size() < max) {
					found.add(p);
				}
			}
		} else {
			double lat = Double.parseDouble(first(q, "lat", "0")), lng = Double.parseDouble(first(q, "lng", "0"));
			double radius = Double.parseDouble(first(q, "radius", "20000"));
			for (Place p : places(true)) {
				double a = Math.toRadians(lat), b = Math.toRadians(p.lat);
				double km = 6371 * Math.acos(Math.min(1, Math.sin(a) * Math.sin(b) + Math.cos(a) * Math.cos(b) * Math.cos(Math.toRadians(p.lon - lng))));
				int i = 0;
				while (i < distances.size() && distances.get(i) <= km) {
					i++;
				}
				if (km <= radius && i < max) {
					found.add(i, p);
					distances.add(i, km);
				}
			}
		}
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n<geonames style=\"FULL\">\n");
		if (search) {
			// Real GeoNames reports the total number of matches regardless of maxRows. Here the
			// loop stops adding at max, so the count never exceeds maxRows.
			x.append("<totalResultsCount>").append(found.size()).append("</totalResultsCount>\n");
		}
		for (int i = 0; i < found.size() && i < max; i++) {
			Place p = found.get(i);
			x.append("<geoname>\n<name>").append(esc(p.name)).append("</name>\n<lat>").append(p.lat).append("</lat>\n<lng>").append(p.lon)
					.append("</lng>\n<countryName>").append(esc(p.country)).append("</countryName>\n<fcl>P</fcl>\n<fcode>").append(p.fcode)
					.append("</fcode>\n<fclName>city, village,...</fclName>\n<adminName1>").append(esc(p.region)).append("</adminName1>\n");
			if (!search) {
				x.append("<distance>").append(Math.round(distances.get(i) * 1000) / 1000.0).append("</distance>\n");
			}
			x.append("</geoname>\n");
		}
		send(ex, 200, "text/xml", x.append("</geonames>\n").toString());
	}

	/* ---------------- helpers ---------------- */

	private static Map<String, List<String>> query(String raw) {
		Map<String, List<String>> q = new LinkedHashMap<String, List<String>>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				if (!pair.isEmpty()) {
					int e = pair.indexOf('=');
					String k = URLDecoder.decode(e < 0 ? pair : pair.substring(0, e), StandardCharsets.UTF_8);
					q.computeIfAbsent(k, n -> new ArrayList<String>()).add(e < 0 ? "" : URLDecoder.decode(pair.substring(e + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	private static String first(Map<String, List<String>> q, String key, String otherwise) {
		return q.containsKey(key) ? q.get(key).get(0) : otherwise;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}
}

/*
 * Stands in for the Elasticsearch server behind the ElasticSearchProvider's search_url
 * (http://127.0.0.1:8731/elastic/<index>). It answers POST <index>/_search (one query), <index>/_msearch (header and
 * query lines in pairs; replies {responses[]}) and <index>/_suggest (completion suggesters), matching them against the
 * documents in search-documents.json kept beside this file ([{_id, _source{title, text, section, jump_url, date,
 * icon, suggest}}], read on each request). The query DSL it knows: bool (must, should, filter, must_not,
 * minimum_should_match), multi_match (fields with ^boost; best_fields with operator or/and, or phrase_prefix), match,
 * match_phrase_prefix, term, terms, match_all; from/size paging. Text is lowercased and split into words; the score
 * of a field is how often the query's words (or its phrase) occur in it times the field's boost; hits come by score.
 * A completion suggester gives the inputs of its field that start with the text. A bad body gets a 400 error.
 */
package com.ralnotor.troposphere.contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class SearchHandler implements HttpHandler {
	private static final Path DOCUMENTS = Path.of("stubs/com/ralnotor/troposphere/contentserver/search-documents.json");

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String[] path = ex.getRequestURI().getPath().split("/");
			String index = path[path.length - 2], endpoint = path[path.length - 1];
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			List<JSONObject> docs = new JSONArray(Files.readString(DOCUMENTS)).toJSONList();
			JSONObject answer;
			int status = 200;
			try {
				switch (endpoint) {
					case "_search":
						answer = search(index, docs, new JSONObject(body));
						break;
					case "_msearch":
						String[] lines = Arrays.stream(body.split("\n")).filter(l -> !l.isBlank()).toArray(String[]::new);
						JSONArray responses = new JSONArray();
						for (int i = 1; i < lines.length; i += 2) responses.add(search(index, docs, new JSONObject(lines[i])));
						answer = new JSONObject("responses", responses);
						break;
					case "_suggest":
						answer = suggest(docs, new JSONObject(body));
						break;
					default:
						throw new IllegalArgumentException("no handler for [" + endpoint + "]");
				}
			} catch (RuntimeException e) {
				status = 400;
				answer = new JSONObject("error", new JSONObject("type", "parsing_exception", "reason", String.valueOf(e.getMessage())),
						"status", status);
			}
			byte[] out = answer.getBytes();
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			ex.sendResponseHeaders(status, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		}
	}

	/** The hits of a search body {query, from, size}: the matching documents by score, the page from/size of them. */
	private static JSONObject search(String index, List<JSONObject> docs, JSONObject body) {
		JSONObject query = body.has("query") ? body.getJSONObject("query") : new JSONObject("match_all", new JSONObject());
		List<JSONObject> hits = new ArrayList<>();
		for (JSONObject doc : docs) {
			Double score = score(query, doc.getJSONObject("_source"));
			if (score != null) hits.add(new JSONObject("_index", index, "_type", "_doc", "_id", doc.get("_id"), "_score", score,
					"_source", doc.get("_source")));
		}
		hits.sort(Comparator.comparingDouble(h -> -(Double) h.get("_score")));
		int from = Math.min(body.optInt("from", 0), hits.size()), size = body.optInt("size", 10);
		return new JSONObject("timed_out", false, "hits", new JSONObject("total", hits.size(),
				"max_score", hits.isEmpty() ? null : hits.get(0).get("_score"),
				"hits", new JSONArray(hits.subList(from, Math.min(hits.size(), from + size)))));
	}

	/** The score of a document's source for a query clause, null when it does not match. */
	private static Double score(JSONObject clause, JSONObject source) {
		if (clause.size() != 1) throw new IllegalArgumentException("a query clause needs one type: " + clause.keySet());
		String type = clause.keySet().iterator().next();
		Object spec = clause.get(type);
		switch (type) {
			case "match_all":
				return 1.0;
			case "bool":
				return bool((JSONObject) spec, source);
			case "term":
			case "terms": {
				Map.Entry<String, Object> e = field(spec);
				Object value = e.getValue() instanceof JSONObject ? ((JSONObject) e.getValue()).get("value") : e.getValue();
				List<String> wanted = new ArrayList<>();
				for (Object v : values(value)) wanted.add(String.valueOf(v));
				for (Object v : values(source.get(e.getKey()))) if (wanted.contains(String.valueOf(v))) return 1.0;
				return null;
			}
			case "match":
			case "match_phrase_prefix": {
				Map.Entry<String, Object> e = field(spec);
				JSONObject options = e.getValue() instanceof JSONObject ? (JSONObject) e.getValue() : new JSONObject("query", e.getValue());
				return text(source, options.optString("query"), List.of(e.getKey()), type.equals("match") ? "best_fields" : "phrase_prefix",
						options.optString("operator", "or"));
			}
			case "multi_match": {
				JSONObject options = (JSONObject) spec;
				List<String> fields = new ArrayList<>();
				for (Object f : options.getJSONArray("fields")) fields.add(f.toString());
				return text(source, options.optString("query"), fields, options.optString("type", "best_fields"),
						options.optString("operator", "or"));
			}
			default:
				throw new IllegalArgumentException("unknown query [" + type + "]");
		}
	}

	private static Double bool(JSONObject spec, JSONObject source) {
		double total = 0;
		for (JSONObject c : clauses(spec.get("must"))) {
			Double s = score(c, source);
			if (s == null) return null;
			total += s;
		}
		for (JSONObject c : clauses(spec.get("filter"))) if (score(c, source) == null) return null;
		for (JSONObject c : clauses(spec.get("must_not"))) if (score(c, source) != null) return null;
		List<JSONObject> should = clauses(spec.get("should"));
		int matched = 0;
		for (JSONObject c : should) {
			Double s = score(c, source);
			if (s != null) {
				matched++;
				total += s;
			}
		}
		boolean onlyShould = !spec.has("must") && !spec.has("filter");
		int minimum = spec.optInt("minimum_should_match", onlyShould && !should.isEmpty() ? 1 : 0);
		return matched < minimum ? null : total;
	}

	/** The best field score of a full-text query: words in any order (or all of them), or the words as a phrase whose last one is a prefix. */
	private static Double text(JSONObject source, String query, List<String> fields, String type, String operator) {
		List<String> words = words(query);
		if (words.isEmpty()) return null;
		Double best = null;
		for (String f : fields) {
			String[] nameBoost = f.split("\\^");
			double boost = nameBoost.length > 1 ? Double.parseDouble(nameBoost[1]) : 1;
			List<String> tokens = new ArrayList<>();
			for (Object v : values(source.get(nameBoost[0]))) tokens.addAll(words(v.toString()));
			int hits = 0, matchedWords = 0;
			if (type.equals("phrase_prefix")) {
				for (int i = 0; i + words.size() <= tokens.size(); i++) {
					int n = 0;
					while (n < words.size() - 1 && tokens.get(i + n).equals(words.get(n))) n++;
					if (n == words.size() - 1 && tokens.get(i + n).startsWith(words.get(n))) hits++;
				}
				matchedWords = hits > 0 ? words.size() : 0;
			} else {
				for (String w : words) {
					int tf = (int) tokens.stream().filter(w::equals).count();
					hits += tf;
					if (tf > 0) matchedWords++;
				}
			}
			if (hits == 0 || (operator.equalsIgnoreCase("and") && matchedWords < words.size())) continue;
			best = Math.max(best == null ? 0 : best, hits * boost);
		}
		return best;
	}

	/** The suggestions of a _suggest body {name: {text|prefix, completion: {field, size}}}, by name. */
	private static JSONObject suggest(List<JSONObject> docs, JSONObject body) {
		JSONObject answer = new JSONObject();
		for (Map.Entry<String, Object> e : body.entrySet()) {
			JSONObject spec = (JSONObject) e.getValue(), completion = spec.getJSONObject("completion");
			if (completion == null) throw new IllegalArgumentException("unknown suggester in [" + e.getKey() + "]");
			String prefix = spec.optString("prefix", spec.optString("text")), lower = prefix.toLowerCase(Locale.ROOT);
			TreeMap<String, JSONObject> options = new TreeMap<>(); // by input, without duplicates
			for (JSONObject doc : docs) {
				Object field = doc.getJSONObject("_source").get(completion.getString("field"));
				if (field instanceof JSONObject) field = ((JSONObject) field).get("input");
				for (Object input : values(field)) {
					String text = input.toString();
					if (text.toLowerCase(Locale.ROOT).startsWith(lower)) options.putIfAbsent(text.toLowerCase(Locale.ROOT),
							new JSONObject("text", text, "_id", doc.get("_id"), "_score", 1.0));
				}
			}
			List<JSONObject> list = new ArrayList<>(options.values());
			list = list.subList(0, Math.min(list.size(), completion.optInt("size", 5)));
			answer.put(e.getKey(), new JSONArray(List.of(new JSONObject("text", prefix, "offset", 0, "length", prefix.length(),
					"options", new JSONArray(list)))));
		}
		return answer;
	}

	private static List<JSONObject> clauses(Object value) {
		if (value == null) return List.of();
		return value instanceof JSONArray ? ((JSONArray) value).toJSONList() : List.of((JSONObject) value);
	}

	private static Map.Entry<String, Object> field(Object spec) {
		return ((JSONObject) spec).entrySet().iterator().next();
	}

	private static List<?> values(Object value) {
		return value == null ? List.of() : value instanceof List ? (List<?>) value : List.of(value);
	}

	private static List<String> words(String text) {
		List<String> words = new ArrayList<>();
		for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (!w.isEmpty()) words.add(w);
		return words;
	}
}

package com.mineza.service.authzpdp.engine;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.mineza.service.authzpdp.eventbus.SearchRequest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

/**
 * Page window plus the continuation token's request binding.
 *
 * <p>The captured {@link SearchRequest} gives the fingerprint. Incorporating it means editing one request
 * field changes the fingerprint and the next token is rejected.</p>
 */
record SearchPage(int offset, int size, SearchRequest request) {

  static final int DEFAULT_SIZE = 100;
  static final int MAX_SIZE = 1000;

  /** Canonical JSON for the fingerprint's field list, built once.
   *  Keys sort so a {@code Map}-valued field serializes in one fixed key order — a {@code LinkedHashMap} holds the
   *  caller's insertion order, so without this two requests differing only in map key order would fingerprint
   *  differently and a continuation token would be rejected. */
  private static final ObjectMapper CANONICAL_JSON = JsonMapper.builder()
      .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS).build();

  /**
   * Resolves the page from the request's size and its token: the offset and size its token names, with the
   * fingerprint held to the request, or from offset zero when the request carries no token.
   */
  static SearchPage of(SearchRequest req) {
    // The request's size is capped at MAX_SIZE, so a request for 5000 reads as 1000 and can match
    // a token written with 1000.
    Integer requested = req.pageSize() == null ? null : Math.min(req.pageSize(), MAX_SIZE);
    String token = req.pageNextToken();
    if (token == null || token.isBlank()) {
      return startingAt(0, req, requested);
    }
    // The -1 limit keeps trailing empty parts, so 5.100. splits into three parts with an empty
    // fingerprint that then fails to match, rather than into two.
    String[] parts = decode(token).split("\\.", -1);
    int offset = nonNegative(parts[0]);
    // A bare offset carries no size or fingerprint and resumes there with the request's own size.
    if (parts.length == 1) {
      return startingAt(offset, req, requested);
    }
    if (parts.length != 3) {
      throw invalidToken();
    }
    int size = Math.min(nonNegative(parts[1]), MAX_SIZE);
    // The token's page size must not contradict the request's, and the fingerprint must bind this request.
    if ((requested != null && requested != size) || !parts[2].equals(fingerprint(req, size))) {
      throw new IllegalArgumentException("Page token does not match the search request");
    }
    return new SearchPage(offset, size, req);
  }

  /** The token resuming the next page at {@code cursor}, bound to this page size and request. */
  String tokenAt(int cursor) {
    // The token text is offset.size.fingerprint, for example 200.100 followed by 16 hex digits,
    // then URL-safe Base64 without padding.
    String token = cursor + "." + size + "." + fingerprint(request, size);
    return Base64.getUrlEncoder().withoutPadding()
        .encodeToString(token.getBytes(StandardCharsets.UTF_8));
  }

  private static SearchPage startingAt(int offset, SearchRequest req, Integer requested) {
    int size = requested == null ? DEFAULT_SIZE : requested;
    return new SearchPage(offset, size, req);
  }

  private static String decode(String token) {
    try {
      // Malformed Base64 reports the same generic message as any other bad token.
      return new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException badBase64) {
      throw invalidToken();
    }
  }

  private static int nonNegative(String number) {
    try {
      int parsed = Integer.parseInt(number);
      if (parsed < 0) {
        throw invalidToken();
      }
      return parsed;
    } catch (NumberFormatException notANumber) {
      throw invalidToken();
    }
  }

  private static IllegalArgumentException invalidToken() {
    return new IllegalArgumentException("Invalid page token");
  }

  /**
   * The request slice a continuation token must match besides position: every field that changes which
   * entities are permitted, plus the page size. A token walked against a different request's order can repeat
   * or skip entities, so it is rejected outright instead.
   */
  static String fingerprint(SearchRequest req, int size) {
    // Arrays.asList accepts the null fields a request may leave unset, where List.of would throw.
    // Reordering or adding entries changes every fingerprint and voids tokens already issued.
    List<Object> query = Arrays.asList(
        req.searchType().name(),
        req.subjectType(),
        req.subjectId(),
        req.subjectProperties(),
        req.actionName(),
        req.actionProperties(),
        req.resourceType(),
        req.resourceId(),
        req.resourceProperties(),
        req.context(),
        size);
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest(CANONICAL_JSON.writeValueAsBytes(query));
      // First 8 bytes: not a security boundary, just a cheap "this token belongs to this request".
      return HexFormat.of().formatHex(digest, 0, 8);
    } catch (NoSuchAlgorithmException | JsonProcessingException unexpected) {
      throw new IllegalStateException(unexpected);
    }
  }
}

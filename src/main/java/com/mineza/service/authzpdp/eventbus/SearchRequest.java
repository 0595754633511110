package com.mineza.service.authzpdp.eventbus;

import java.util.Map;

/**
 * Wire request for {@code .search.execute}. Unified across the three search types via {@link SearchType}.
 *
 * @param version           wire version. v2 is current.
 * @param searchType        which of {@code SUBJECT}, {@code RESOURCE}, {@code ACTION}.
 * @param subjectType       principal entity type.
 * @param subjectId         optional principal entity id.
 * @param subjectProperties map of subject attributes (e.g. {@code role: "admin"}).
 * @param actionName        full URN.
 * @param actionProperties  map of action attributes.
 * @param resourceType      resource entity type.
 * @param resourceId        optional resource entity id.
 * @param resourceProperties map of resource attributes.
 * @param context           map of caller-supplied request context.
 * @param pageSize          max results per page. Default 100.
 * @param pageNextToken     opaque continuation token. Null for the first page.
 */
public record SearchRequest(
    int version,
    SearchType searchType,
    String subjectType,
    String subjectId,
    Map<String, Object> subjectProperties,
    String actionName,
    Map<String, Object> actionProperties,
    String resourceType,
    String resourceId,
    Map<String, Object> resourceProperties,
    Map<String, Object> context,
    Integer pageSize,
    String pageNextToken
) {
    /**
     * Null attribute maps and a null context become empty immutable maps, so readers never
     * null-check them. Ids, action name and page token stay nullable, and pageSize is not checked
     * here.
     */
    public SearchRequest {
        if (subjectProperties == null) subjectProperties = Map.of();
        if (actionProperties == null) actionProperties = Map.of();
        if (resourceProperties == null) resourceProperties = Map.of();
        if (context == null) context = Map.of();
    }

    /**
     * Discriminator for {@code searchType}.
     */
    public enum SearchType {
        /**
         * The codec resolves wire strings with valueOf, so these constant names are the exact,
         * case-sensitive wire values. Renaming one breaks existing callers.
         */
        SUBJECT,
        RESOURCE,
        ACTION
    }
}

package com.mineza.service.authzpdp.engine;

import java.util.Map;

/**
 * One evaluation request: who does what to which resource, in which context.
 *
 * @param subjectType principal entity type
 * @param subjectId principal entity id
 * @param action action name, in one of the forms {@link ActionUid} accepts
 * @param resourceType resource entity type; blank falls back to {@code Resource}
 * @param resourceId resource entity id
 * @param context caller-supplied request context
 * @param subjectProperties request-scoped subject attributes
 * @param resourceProperties request-scoped resource attributes
 * @param actionProperties action attributes, merged into the context
 */
public record EvalRequest(
    String subjectType,
    String subjectId,
    String action,
    String resourceType,
    String resourceId,
    Map<String, Object> context,
    Map<String, Object> subjectProperties,
    Map<String, Object> resourceProperties,
    Map<String, Object> actionProperties
) {}

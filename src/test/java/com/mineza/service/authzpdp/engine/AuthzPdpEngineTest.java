/*
 * Drives AuthzPdpEngine directly, as the service does: each test stages policies, entities or
 * schemas, calls commit, then evaluates or searches and checks the decision, matched policies,
 * reason annotations, served schema or search page. JUnit's default per-method lifecycle gives
 * every test a fresh engine, so no staged or committed state carries between tests. Both decide
 * helpers fix the subject type to User and the resource to Doc::"d1" and return only the decision;
 * tests that need matched policies, reasons or an action type build the EvalRequest themselves.
 */
package com.mineza.service.authzpdp.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mineza.service.authzpdp.eventbus.SearchRequest;
import com.mineza.service.authzpdp.eventbus.SearchResult;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The engine's rules, through AuthzPdpEngine as the service uses it: stage, commit, evaluate, search.
 */
class AuthzPdpEngineTest {

    /**
     * Declares User with a role attribute, Doc, a bare read action and view as a member of read
     * that applies to User principals on Doc resources; later tests rely on view joining read and
     * on this User declaration clashing with one that lacks role.
     */
    private static final String SCHEMA =
        "entity User { role: String }; entity Doc; action read; action view in [read] appliesTo { principal: User, resource: Doc };";

    private final AuthzPdpEngine engine = new AuthzPdpEngine();

    /**
     * The last two EvalRequest maps stay empty here; the final one is where the action-type test
     * passes its "type".
     */
    private EvalResult.Decision decide(String user, String action, Map<String, Object> context, Map<String, Object> subjectProperties) {
        return engine.evaluate(new EvalRequest("User", user, action, "Doc", "d1", context, subjectProperties, Map.of(), Map.of())).decision();
    }

    private EvalResult.Decision decide(String user, String action) {
        return decide(user, action, Map.of(), Map.of());
    }

    @Test
    void context_values_reach_cedar_as_longs_decimals_and_ip_addresses() {
        engine.addOrUpdatePolicy("p", "p", "permit (principal, action, resource) when { context.level > 2 && "
            + "context.amount.greaterThan(decimal(\"1.5\")) && context.from.isInRange(ip(\"10.0.0.0/8\")) };", null);
        engine.commit();
        Map<String, Object> from = Map.of("__extn", Map.of("fn", "ip", "arg", "10.1.2.3"));

        // With level 3 and an in-range address, amount 2.25 passes the decimal test and permits,
        // while 1.0 fails it, so no policy applies and the answer is NOT_APPLICABLE rather than a
        // forbid.
        assertEquals(EvalResult.Decision.PERMIT, decide("alice", "read", Map.of("level", 3, "amount", 2.25, "from", from), Map.of()));
        assertEquals(EvalResult.Decision.NOT_APPLICABLE, decide("alice", "read", Map.of("level", 3, "amount", 1.0, "from", from), Map.of()));
    }

    @Test
    void a_value_cedar_refuses_is_an_engine_error_not_a_decision() {
        engine.addOrUpdatePolicy("p", "p", "permit (principal, action, resource);", null);
        engine.commit();

        EvalResult result = engine.evaluate(new EvalRequest("User", "alice", "read", "Doc", "d1",
            Map.of("amount", Map.of("__extn", Map.of("fn", "decimal", "arg", "not a number"))), Map.of(), Map.of(), Map.of()));

        // A decimal built from "not a number" is refused by Cedar; the engine reports that as
        // NOT_APPLICABLE with an "Engine evaluation error" reason instead of throwing.
        assertEquals(EvalResult.Decision.NOT_APPLICABLE, result.decision());
        assertTrue(result.reasonAnnotations().get(0).startsWith("Engine evaluation error"), result.reasonAnnotations().toString());
    }

    @Test
    void a_blank_subject_type_gives_not_applicable_with_the_uid_error() {
        engine.addOrUpdatePolicy("p", "p", "permit (principal, action, resource);", null);
        engine.commit();

        // A subject type of a single space cannot form an entity UID, which the engine reports
        // before evaluating.
        EvalResult result = engine.evaluate(new EvalRequest(" ", "alice", "read", "Doc", "d1", Map.of(), Map.of(), Map.of(), Map.of()));

        assertEquals(EvalResult.Decision.NOT_APPLICABLE, result.decision());
        assertTrue(result.reasonAnnotations().get(0).startsWith("Invalid request UIDs"));
    }

    @Test
    void request_properties_overlay_the_stored_entity_and_its_parents_stay() {
        engine.addOrUpdatePolicy("p", "p",
            "permit (principal in Group::\"eng\", action, resource) when { principal.role == \"admin\" };", null);
        // The stored alice has role dev and belongs to Group::"eng".
        engine.addOrUpdateEntity("User::\"alice\"", Map.of("role", "dev"), List.of("Group::\"eng\""));
        engine.commit();

        // The stored role dev fails the admin condition; with subject properties role=admin the
        // condition passes, and the stored parent still satisfies principal in Group::"eng", so
        // request properties replace attributes without dropping parents.
        assertEquals(EvalResult.Decision.NOT_APPLICABLE, decide("alice", "read"));
        assertEquals(EvalResult.Decision.PERMIT, decide("alice", "read", Map.of(), Map.of("role", "admin")));
    }

    @Test
    void statements_are_named_by_their_id_annotation_else_by_document_and_index() {
        engine.addOrUpdatePolicy("doc", "Docs", "@id(\"readers\") permit (principal, action == Action::\"read\", resource);\n"
            + "forbid (principal, action, resource) when { principal == User::\"mallory\" };", "7");
        engine.commit();

        EvalResult permit = engine.evaluate(new EvalRequest("User", "alice", "read", "Doc", "d1", Map.of(), Map.of(), Map.of(), Map.of()));
        EvalResult forbid = engine.evaluate(new EvalRequest("User", "mallory", "read", "Doc", "d1", Map.of(), Map.of(), Map.of(), Map.of()));

        // The id combines document id and statement index (doc#0), the name comes from
        // @id("readers"), and the revision "7" passes through unchanged.
        assertEquals(List.of(new EvalResult.MatchedPolicy("doc#0", "readers", "7", EvalResult.MatchedPolicy.Effect.PERMIT)),
            permit.matchedPolicies());
        assertEquals(EvalResult.Decision.FORBID, forbid.decision());
        // mallory matches both statements and the forbid wins; with no @id the statement is named
        // by document name and index, Docs#1.
        assertEquals(List.of("Forbidden by policy 'Docs#1'"), forbid.reasonAnnotations());
    }

    @Test
    void an_unparseable_policy_document_is_rejected_and_its_previous_version_stays() {
        engine.addOrUpdatePolicy("p", "p", "permit (principal, action, resource);", null);
        engine.commit();

        // addOrUpdatePolicy returns false for text that does not parse, and the following commit
        // keeps serving the earlier permit.
        assertFalse(engine.addOrUpdatePolicy("p", "p", "permit (principal, action", null));
        engine.commit();

        assertEquals(EvalResult.Decision.PERMIT, decide("alice", "read"));
    }

    @Test
    void namespaced_and_typed_actions_resolve_to_their_action_entity() {
        engine.addOrUpdatePolicy("p", "p", "permit (principal, action == Shop::Action::\"buy\", resource);", null);
        engine.commit();

        // A full UID string names the namespaced action directly, and a plain name plus "type" in
        // the last map reaches the same entity; a plain "buy" alone resolves to Action::"buy",
        // which the policy does not name.
        assertEquals(EvalResult.Decision.PERMIT, decide("alice", "Shop::Action::\"buy\""));
        EvalResult typed = engine.evaluate(new EvalRequest("User", "alice", "buy", "Doc", "d1", Map.of(), Map.of(), Map.of(),
            Map.of("type", "Shop::Action")));
        assertEquals(EvalResult.Decision.PERMIT, typed.decision());
        assertEquals(EvalResult.Decision.NOT_APPLICABLE, decide("alice", "buy"));
    }

    @Test
    void schema_action_groups_join_evaluation_and_a_mismatched_action_entity_is_left_out() {
        engine.addOrUpdatePolicy("p", "p", "permit (principal, action in Action::\"read\", resource);", null);
        engine.commit();
        // Without a schema, view is not in the read group, so no policy applies.
        assertEquals(EvalResult.Decision.NOT_APPLICABLE, decide("alice", "view"));

        assertTrue(engine.addOrUpdateSchema("s", SCHEMA));
        // The published entity says view belongs to no group; the schema's declaration wins.
        engine.addOrUpdateEntity("Action::\"view\"", Map.of(), List.of());
        engine.commit();

        // After the schema commit, view counts as in read and the permit applies.
        assertEquals(EvalResult.Decision.PERMIT, decide("alice", "view"));
    }

    @Test
    void an_entity_store_that_cannot_be_built_refuses_the_commit() {
        engine.addOrUpdateSchema("s", SCHEMA);
        // commit returns the served generation.
        long served = engine.commit();

        // The orphan's parent is an action the schema never declares, so the entity store cannot
        // be built and commit returns the unchanged generation.
        engine.addOrUpdateEntity("Action::\"orphan\"", Map.of(), List.of("Action::\"undeclared\""));
        assertEquals(served, engine.commit());

        engine.removeEntity("Action::\"orphan\"");
        // Once the orphan is removed the commit succeeds and the generation rises by exactly one.
        assertEquals(served + 1, engine.commit());
    }

    @Test
    void conflicting_schema_documents_keep_the_last_clean_composition() {
        engine.addOrUpdateSchema("s", SCHEMA);
        engine.commit();

        engine.addOrUpdateSchema("t", "entity User; action write;");
        engine.commit();

        // User differs between s and t: both documents are rejected and the earlier schema is served.
        var actions = engine.currentSnapshot().schema().actions().keySet().toString();
        // view comes from document s and write from t; only s's earlier composition is served.
        assertTrue(actions.contains("view") && !actions.contains("write"), actions);
    }

    @Test
    void without_a_clean_composition_the_conflicting_documents_are_left_out() {
        engine.addOrUpdateSchema("s", SCHEMA);
        engine.addOrUpdateSchema("t", "entity User; action write;");
        engine.addOrUpdateSchema("u", "entity Team; action share;");
        // s and t clash on User while u clashes with neither.
        engine.commit();

        var actions = engine.currentSnapshot().schema().actions().keySet().toString();
        // With no earlier clean composition to fall back on, both clashing documents are left out
        // and only u's action is served.
        assertEquals("[Action::\"share\"]", actions);
    }

    @Test
    void action_search_offers_declared_actions_whose_applies_to_admits_the_request_types() {
        // edit applies only to User resources, so a search against a Doc should exclude it.
        engine.addOrUpdateSchema("s", SCHEMA + " action edit appliesTo { principal: User, resource: User };");
        engine.addOrUpdatePolicy("p", "p", "permit (principal, action, resource);", null);
        engine.commit();

        SearchResult result = engine.search(new SearchRequest(2, SearchRequest.SearchType.ACTION, "User", "alice", Map.of(),
            null, Map.of(), "Doc", "d1", Map.of(), Map.of(), null, null));

        // read, declared without appliesTo, and view, which admits User on Doc, are offered in
        // that order; edit is excluded.
        assertEquals(List.of("read", "view"), result.results().stream().map(SearchResult.EntityRef::name).toList());
    }

    @Test
    void subject_search_pages_with_a_token_bound_to_the_request() {
        // Everyone is permitted except bob.
        engine.addOrUpdatePolicy("p", "p", "permit (principal, action, resource) unless { principal == User::\"bob\" };", null);
        for (String user : List.of("alice", "bob", "carol", "dave")) {
            engine.addOrUpdateEntity("User::\"" + user + "\"", Map.of(), List.of());
        }
        engine.commit();

        SearchResult first = engine.search(subjects(null));
        SearchResult second = engine.search(subjects(first.nextPageToken()));

        // With page size 2, bob is skipped and the page fills with alice and carol; dave alone
        // makes the last page, which carries no token.
        assertEquals(List.of("alice", "carol"), first.results().stream().map(SearchResult.EntityRef::id).toList());
        assertNotNull(first.nextPageToken());
        assertEquals(List.of("dave"), second.results().stream().map(SearchResult.EntityRef::id).toList());
        assertEquals(null, second.nextPageToken());
        // Same request but action write: the token from the read search is refused with
        // IllegalArgumentException because it is bound to the request it came from.
        SearchRequest other = new SearchRequest(2, SearchRequest.SearchType.SUBJECT, "User", null, Map.of(), "write",
            Map.of(), "Doc", "d1", Map.of(), Map.of(), 2, first.nextPageToken());
        assertThrows(IllegalArgumentException.class, () -> engine.search(other));
    }

    /**
     * A SUBJECT search for User principals allowed to read Doc::"d1", two results per page,
     * continuing from token when it is not null.
     */
    private static SearchRequest subjects(String token) {
        return new SearchRequest(2, SearchRequest.SearchType.SUBJECT, "User", null, Map.of(), "read", Map.of(), "Doc", "d1",
            Map.of(), Map.of(), 2, token);
    }
}

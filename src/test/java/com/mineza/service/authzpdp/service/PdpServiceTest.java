/*
 * Starts PdpService inside a Spring context holding a real Vert.x, a fixed Node and a
 * ReporterService that records every report or throws while reporterDown is set, then drives it
 * only through event bus requests. Provision commands go to one shared address; sync, eval and
 * search go to per-engine addresses built from environment and target id. BeforeEach and AfterEach
 * create and tear down Vert.x, context and service for each test. Failures come back as
 * ReplyException: 400 for bad requests, 500 for a sync the handler cannot read, and -1, the Vert.x
 * code for no handler, once nothing is registered at an address.
 */
package com.mineza.service.authzpdp.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mineza.service.authzpdp.decision.AuthzDecisionMetrics;

import io.gravitee.gateway.report.ReporterService;
import io.gravitee.node.api.Node;
import io.gravitee.reporter.api.Reportable;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The service's jobs, through PdpService as a host joins it: a Spring context holding a real Vert.x,
 * a Node and a ReporterService, and requests sent on the event bus.
 */
class PdpServiceTest {

    private static final String PROVISION = "service:authz-pdp:provision";
    /**
     * Address prefix of the prod/pdp1 engine; tests append .sync.commit, .eval.execute or
     * .search.execute.
     */
    private static final String PDP = "service:authz-pdp:prod:pdp1";

    /**
     * The reporter runs on Vert.x threads while the test thread reads the list, hence a concurrent
     * list.
     */
    private final List<Reportable> reports = new CopyOnWriteArrayList<>();
    /**
     * Written on the test thread and read inside the reporter on a Vert.x thread.
     */
    private volatile boolean reporterDown;
    private Vertx vertx;
    private AnnotationConfigApplicationContext context;
    private PdpService service;

    @BeforeEach
    void startService() throws Exception {
        vertx = Vertx.vertx();
        // Only id and hostname are given; both reappear in the decision report checked at 539.
        Node node = new Node() {
            public String id() {
                return "node-1";
            }

            public String hostname() {
                return "host-1";
            }
        };
        context = new AnnotationConfigApplicationContext();
        context.registerBean(Vertx.class, () -> vertx);
        context.registerBean(Node.class, () -> node);
        // The reporter either throws, to show a reporter failure never fails a request, or records
        // the reportable for later checks.
        context.registerBean(ReporterService.class, () -> reportable -> {
            if (reporterDown) {
                throw new IllegalStateException("reporter down");
            }
            reports.add(reportable);
        });
        context.register(PdpService.class);
        context.refresh();
        service = context.getBean(PdpService.class);
        // start must run after refresh; it brings up the provision consumer and the
        // default:default engine that the first test queries.
        service.start();
    }

    @AfterEach
    void stopService() throws Exception {
        service.stop();
        context.close();
        // Waits up to 10 seconds for Vert.x to close so the next test's instance does not overlap
        // this one.
        vertx.close().toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    private JsonObject request(String address, JsonObject body) throws Exception {
        // Blocks the test thread up to 10 seconds and casts the reply body to JsonObject.
        return (JsonObject) vertx.eventBus().request(address, body).toCompletionStage().toCompletableFuture()
            .get(10, TimeUnit.SECONDS).body();
    }

    private ReplyException failure(String address, JsonObject body) {
        // A failed reply surfaces from get as ExecutionException whose cause carries the failure
        // code and message.
        ExecutionException e = assertThrows(ExecutionException.class, () -> request(address, body));
        return assertInstanceOf(ReplyException.class, e.getCause());
    }

    private JsonObject provision(String op, String environmentId, String targetPdpId) throws Exception {
        return request(PROVISION, new JsonObject().put("op", op).put("environmentId", environmentId).put("targetPdpId", targetPdpId));
    }

    private static JsonObject eval(String user, String action) {
        return new JsonObject()
            .put("subject", new JsonObject().put("type", "User").put("id", user))
            .put("action", new JsonObject().put("name", action))
            .put("resource", new JsonObject().put("type", "Document").put("id", "d1"));
    }

    /**
     * p1 holds eng-read, permitting members of Group::"eng" to read, and no-guests, forbidding
     * guests to write with a reason; "broken" does not parse. alice is a dev in eng, bob a guest
     * with no parents, carol in eng without attributes, which the optional role in the schema
     * allows.
     */
    private JsonObject syncDocuments() throws Exception {
        return request(PDP + ".sync.commit", new JsonObject()
            .put("policies", new JsonArray()
                .add(new JsonObject().put("id", "p1").put("name", "docs").put("revision", "3").put("text",
                    "@id(\"eng-read\") permit (principal in Group::\"eng\", action == Action::\"read\", resource);\n"
                        + "@id(\"no-guests\") @reason(\"Guests may not write\") forbid (principal, action == Action::\"write\", resource)"
                        + " when { principal.role == \"guest\" };"))
                .add(new JsonObject().put("id", "broken").put("name", "broken").put("text", "permit (")))
            .put("entities", new JsonArray()
                .add(new JsonObject().put("uid", "User::\"alice\"").put("attributes", new JsonObject().put("role", "dev"))
                    .put("parents", new JsonArray().add("Group::\"eng\"")))
                .add(new JsonObject().put("uid", "User::\"bob\"").put("attributes", new JsonObject().put("role", "guest")))
                .add(new JsonObject().put("uid", "User::\"carol\"").put("parents", new JsonArray().add("Group::\"eng\""))))
            .put("schemas", new JsonArray().add(new JsonObject().put("id", "s1").put("text",
                "entity Group; entity User in [Group] { role?: String }; entity Document; action read, write;"))));
    }

    @Test
    void start_serves_the_committed_bootstrap_engine() throws Exception {
        JsonObject reply = request("service:authz-pdp:default:default.eval.execute", eval("alice", "read"));

        // The bootstrap engine starts committed but empty, so it answers NOT_APPLICABLE with the
        // default reason and its search finds nothing.
        assertEquals("NOT_APPLICABLE", reply.getString("decision"));
        assertEquals(new JsonArray().add("No applicable policy"), reply.getJsonArray("reasonAnnotations"));
        assertEquals(0, request("service:authz-pdp:default:default.search.execute",
            new JsonObject().put("searchType", "SUBJECT").put("subject", new JsonObject().put("type", "User")))
            .getJsonArray("results").size());
    }

    @Test
    void provision_creates_the_engine_once_even_for_a_default_target() throws Exception {
        // The reply names the provisioned target.
        assertEquals(new JsonObject().put("provisioned", "pdp1"), provision("provision", "prod", "pdp1"));
        syncDocuments();
        // Sent after the sync: if this replaced the engine, alice would no longer be permitted
        // below.
        provision("provision", "prod", "pdp1");

        // A second provision keeps the engine and what it was synced with.
        assertEquals("PERMIT", request(PDP + ".eval.execute", eval("alice", "read")).getString("decision"));
        // A target named "default" under prod is its own engine, unsynced, not the bootstrap
        // default:default.
        assertEquals(new JsonObject().put("provisioned", "default"), provision("provision", "prod", "default"));
        assertEquals("NOT_APPLICABLE", request("service:authz-pdp:prod:default.eval.execute", eval("alice", "read")).getString("decision"));
    }

    @Test
    void evict_stops_the_engine_but_never_the_bootstrap_one() throws Exception {
        provision("provision", "prod", "pdp1");

        assertEquals(new JsonObject().put("evicted", "pdp1"), provision("evict", "prod", "pdp1"));
        // Evicting the bootstrap engine still replies with its target, yet 505 shows it keeps
        // serving.
        assertEquals(new JsonObject().put("evicted", "default"), provision("evict", "default", "default"));

        // No consumer remains at pdp1's sync address, so Vert.x fails with -1.
        assertEquals(-1, failure(PDP + ".sync.commit", new JsonObject()).failureCode());
        assertNotNull(request("service:authz-pdp:default:default.sync.commit", new JsonObject()).getLong("generation"));
    }

    @Test
    void bad_provision_commands_fail_with_400() {
        assertBadRequest(null, "Provision command body is required");
        assertBadRequest(new JsonObject().put("environmentId", "prod"), "Provision command must carry an 'op'");
        assertBadRequest(new JsonObject().put("op", "provision").put("targetPdpId", "p"), "Provision command requires 'environmentId'");
        assertBadRequest(new JsonObject().put("op", "provision").put("environmentId", "prod"), "Provision command requires 'targetPdpId'");
        assertBadRequest(new JsonObject().put("op", "drop").put("environmentId", "prod").put("targetPdpId", "p"),
            "Unknown provision op 'drop'");
    }

    private void assertBadRequest(JsonObject body, String message) {
        ReplyException failure = failure(PROVISION, body);
        assertEquals(400, failure.failureCode());
        assertEquals(message, failure.getMessage());
    }

    @Test
    void sync_then_evaluate_decides_and_reports_each_decision() throws Exception {
        provision("provision", "prod", "pdp1");
        // The first commit of a freshly provisioned engine is generation 1, and the unparseable
        // broken policy does not block it.
        assertEquals(1L, syncDocuments().getLong("generation"));

        JsonObject permit = request(PDP + ".eval.execute", eval("alice", "read"));
        JsonObject forbid = request(PDP + ".eval.execute", eval("bob", "write"));
        // alice reads as an eng member; bob writes as a guest and is forbidden; bob reading
        // matches nothing since he is not in eng.
        JsonObject none = request(PDP + ".eval.execute", eval("bob", "read"));

        // Statement 0 of p1, named by its @id, with the document's revision "3".
        assertEquals(new JsonObject().put("policyId", "p1#0").put("policyName", "eng-read").put("policyRevision", "3")
            .put("effect", "PERMIT"), permit.getJsonArray("matchedPolicies").getJsonObject(0));
        assertEquals("FORBID", forbid.getString("decision"));
        assertEquals(new JsonArray().add("Guests may not write"), forbid.getJsonArray("reasonAnnotations"));
        assertEquals("NOT_APPLICABLE", none.getString("decision"));
        // Reports arrive in request order, so index 1 is bob's forbidden write; provisions and the
        // sync add none, leaving exactly three.
        AuthzDecisionMetrics report = (AuthzDecisionMetrics) reports.get(1);
        assertEquals(List.of("node-1", "host-1", "prod", "pdp1", "FORBID"),
            List.of(report.nodeId(), report.nodeHostname(), report.environmentId(), report.targetPdpId(), report.decision()));
        assertEquals(3, reports.size());
    }

    @Test
    void a_failing_reporter_never_fails_the_evaluation() throws Exception {
        // The reporter now throws, yet the evaluation below still gets its reply.
        reporterDown = true;

        assertEquals("NOT_APPLICABLE", request("service:authz-pdp:default:default.eval.execute", eval("alice", "read")).getString("decision"));
    }

    @Test
    void a_malformed_sync_fails_with_500_and_a_missing_body_with_400() throws Exception {
        provision("provision", "prod", "pdp1");

        // "policies" holds a string rather than an array, so the sync handler fails while reading
        // it and the reply is 500; an eval with no body is refused with 400 before reaching the
        // engine.
        assertEquals(500, failure(PDP + ".sync.commit", new JsonObject().put("policies", "p1")).failureCode());
        assertEquals(400, failure(PDP + ".eval.execute", null).failureCode());
    }

    @Test
    void search_pages_with_a_token_and_refuses_a_foreign_one() throws Exception {
        provision("provision", "prod", "pdp1");
        syncDocuments();
        // Subjects of type User allowed to read Document d1, one per page: alice then carol, since
        // bob is not in eng.
        JsonObject search = new JsonObject().put("searchType", "SUBJECT")
            .put("subject", new JsonObject().put("type", "User"))
            .put("action", new JsonObject().put("name", "read"))
            .put("resource", new JsonObject().put("type", "Document").put("id", "d1"))
            .put("page", new JsonObject().put("size", 1));

        JsonObject first = request(PDP + ".search.execute", search);
        // The continuation token travels under page.next_token.
        String token = first.getJsonObject("page").getString("next_token");
        JsonObject second = request(PDP + ".search.execute", search.copy().put("page", new JsonObject().put("size", 1).put("next_token", token)));

        assertEquals("alice", first.getJsonArray("results").getJsonObject(0).getString("id"));
        assertEquals("carol", second.getJsonArray("results").getJsonObject(0).getString("id"));
        assertNull(second.getJsonObject("page").getString("next_token"));
        // The first report is the first search, typed SEARCH; the sync reported nothing.
        assertEquals(AuthzDecisionMetrics.RequestType.SEARCH, ((AuthzDecisionMetrics) reports.get(0)).requestType());
        // These edits change search in place, so the later copies also carry action write and the
        // token.
        search.getJsonObject("action").put("name", "write");
        search.getJsonObject("page").put("next_token", token);
        // The token was issued for a read search, so reusing it for write is refused with 400.
        assertEquals(400, failure(PDP + ".search.execute", search).failureCode());
        // A RESOURCE search with nothing else and a body with wire version 1 are both refused with
        // 400.
        assertEquals(400, failure(PDP + ".search.execute", new JsonObject().put("searchType", "RESOURCE")).failureCode());
        assertEquals(400, failure(PDP + ".search.execute", search.copy().put("version", 1)).failureCode());
    }

    @Test
    void search_reads_nested_context_as_evaluation_does() throws Exception {
        provision("provision", "prod", "pdp1");
        request(PDP + ".sync.commit", new JsonObject()
            .put("policies", new JsonArray().add(new JsonObject().put("id", "p").put("name", "p")
                .put("text", "permit (principal, action, resource) when { context.net.zone == \"internal\" };")))
            .put("entities", new JsonArray().add(new JsonObject().put("uid", "User::\"alice\""))));

        // One body serves both endpoints: evaluation and search must each read the nested net.zone
        // value for the policy to apply.
        JsonObject search = eval("alice", "read").put("searchType", "SUBJECT")
            .put("context", new JsonObject().put("net", new JsonObject().put("zone", "internal")));

        assertEquals("PERMIT", request(PDP + ".eval.execute", search).getString("decision"));
        // Only alice exists as a User entity, so the search returns one result.
        assertEquals(1, request(PDP + ".search.execute", search).getJsonArray("results").size());
    }

    @Test
    void stop_unregisters_the_provision_consumer_and_evicts_every_engine() throws Exception {
        provision("provision", "prod", "pdp1");

        service.stop();

        // After stop, the provision address, the provisioned engine and the bootstrap engine all
        // lack a consumer, each failing with -1.
        assertEquals(-1, failure(PROVISION, new JsonObject()).failureCode());
        assertEquals(-1, failure(PDP + ".eval.execute", eval("alice", "read")).failureCode());
        assertEquals(-1, failure("service:authz-pdp:default:default.eval.execute", eval("alice", "read")).failureCode());
    }
}

package com.mineza.service.authzpdp.example;

import io.gravitee.common.service.AbstractService;
import io.gravitee.gateway.report.ReporterService;
import io.gravitee.node.api.Node;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.json.JsonObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The shortest host for the plug-in: it gives the plug-in's Spring context a Vert.x, a Node and a
 * ReporterService that prints each report, starts the service that plugin.properties names, then sends
 * each line of standard input, {@code <address> <json body>}, as a request on the event bus and prints
 * the reply body or {@code failed <code>: <message>}. At the end of the input it stops the service.
 */
public final class ExampleHost {

    public static void main(String[] args) throws Exception {
        Properties plugin = new Properties();
        try (InputStream in = ExampleHost.class.getResourceAsStream("/plugin.properties")) {
            plugin.load(in);
        }
        Vertx vertx = Vertx.vertx();
        Node node = new Node() {
            public String id() {
                return "example-node";
            }

            public String hostname() {
                return "localhost";
            }
        };
        ReporterService reporter = reportable -> System.out.println("report " + reportable);

        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.registerBean(Vertx.class, () -> vertx);
        context.registerBean(Node.class, () -> node);
        context.registerBean(ReporterService.class, () -> reporter);
        Class<?> serviceClass = Class.forName(plugin.getProperty("class"));
        context.register(serviceClass);
        context.refresh();
        AbstractService<?> service = (AbstractService<?>) context.getBean(serviceClass);
        service.start();

        BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = lines.readLine(); line != null; line = lines.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            String[] parts = line.strip().split("\\s+", 2);
            JsonObject body = parts.length > 1 ? new JsonObject(parts[1]) : null;
            System.out.println("> " + line.strip());
            try {
                Message<Object> reply = vertx.eventBus().request(parts[0], body).toCompletionStage().toCompletableFuture().get();
                System.out.println(reply.body());
            } catch (ExecutionException e) {
                ReplyException failure = (ReplyException) e.getCause();
                System.out.println("failed " + failure.failureCode() + ": " + failure.getMessage());
            }
        }

        service.stop();
        context.close();
        vertx.close().toCompletionStage().toCompletableFuture().get();
    }
}

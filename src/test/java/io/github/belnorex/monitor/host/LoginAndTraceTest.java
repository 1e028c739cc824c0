/*
 * Covers login, the cookie guard and the trace endpoints. The guard test sends no cookie, then a
 * token made under a made-up key, then a value too short to decrypt, then a real login. The trace
 * tests ingest spans and events that all use the app name as trace id. They then check sampling
 * order, quoting of filter values, callstack assembly and the whole chain.
 */
package io.github.belnorex.monitor.host;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import io.github.belnorex.monitor.starter.utils.AESUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

class LoginAndTraceTest extends HostTestSupport {

    @Test
    void loginSetsTheCookieOnlyForTheRightUser() {
        ResponseEntity<String> ok = rest.postForEntity("/api/monitor/login", credentials("admin", "secret"), String.class);
        assertThat(ok.getBody()).contains("\"code\":200");
        assertThat(ok.getHeaders().getFirst(HttpHeaders.SET_COOKIE)).startsWith("monitor-token=");

        JsonNode wrong = call(HttpMethod.POST, "login", credentials("admin", "wrong"), null);
        assertThat(wrong.path("message").asText()).isEqualTo("用户名或密码错误");

        // A blank username gets 400 rather than the wrong-password message, and no Set-Cookie
        // header at all.
        ResponseEntity<String> blank = rest.postForEntity("/api/monitor/login", credentials(" ", "secret"), String.class);
        assertThat(blank.getBody()).contains("\"code\":400");
        assertThat(blank.getHeaders().get(HttpHeaders.SET_COOKIE)).isNull();
    }

    @Test
    void guardLetsOnlyTheLoginCookieThrough() {
        assertThat(call(HttpMethod.GET, "app/queryAllAppNames", null, null).path("code").asInt()).isEqualTo(401);
        // AESUtil's GCM check fails under a different key, so this well-formed token must still
        // give 401.
        String forged = AESUtil.encrypt("admin:" + Long.MAX_VALUE, "not-the-password");
        assertThat(call(HttpMethod.GET, "app/queryAllAppNames", null, "monitor-token=" + forged).path("code").asInt()).isEqualTo(401);
        // Too short to hold AESUtil's 12-byte IV, so it cannot decrypt either.
        assertThat(call(HttpMethod.GET, "app/queryAllAppNames", null, "monitor-token=garbage").path("code").asInt()).isEqualTo(401);
        assertThat(get("app/queryAllAppNames").path("code").asInt()).isEqualTo(200);
    }

    @Test
    void appNamesListEachReportingAppOnce() {
        // One record of each dataType under the same app checks that the name is listed once, not
        // once per dataType.
        ingest(record("monitor_metric", 1, "10.0.0.1", "value", "1"), record("monitor_log", 2, "10.0.0.1"),
                span(3, "10.0.0.1", "c1", "1", "10"));
        List<String> names = new ArrayList<>();
        get("app/queryAllAppNames").path("data").forEach(name -> names.add(name.asText()));
        // isSorted covers the whole list, which can include other tests' apps in the same store.
        assertThat(names).containsOnlyOnce(app).isSorted();
    }

    @Test
    void sampleCallstacksFiltersAndPutsTheSlowestFirst() {
        ingest(span(1, "10.0.0.1", "c1", "1", "20"), span(2, "10.0.0.1", "c2", "1", "300"),
                span(3, "10.0.0.1", "c3", "1", "100"), span(4, "10.0.0.2", "c4", "1", "900"));
        JsonNode rows = post("trace/sampleCallstacks", param("hostIp", "10.0.0.1")).path("data");
        assertThat(rows).extracting(row -> row.path("callstackId").asText()).containsExactly("c2", "c3", "c1");

        // Quote characters must stay inside the values. If they closed the quoted filter, "or"
        // would widen the match, so an app that matches nothing must give 200 with no rows.
        JsonNode quoted = post("trace/sampleCallstacks", param("appName", app + "\" or \"x", "status", "OK\""));
        assertThat(quoted.path("code").asInt()).isEqualTo(200);
        assertThat(quoted.path("data")).isEmpty();
    }

    @Test
    void queryCallstackOrdersSpansAndAttachesEvents() {
        ingest(span(0, "10.0.0.1", "c1", "1", "300"), span(1, "10.0.0.1", "c1", "1-10", "5"),
                span(2, "10.0.0.1", "c1", "1-2", "20"), span(3, "10.0.0.1", "c1", "1-1", "50"),
                event(4, "1-1", "10"), event(5, "1-1", "2"), span(6, "10.0.0.1", "other", "1", "7"));
        JsonNode result = get("trace/queryCallstack?traceId=" + app + "&callstackId=c1").path("data");

        assertThat(result.path("appName").asText()).isEqualTo(app);
        assertThat(result.path("hostName").asText()).isEqualTo("host-10.0.0.1");
        assertThat(result.path("processId").asInt()).isEqualTo(42);
        assertThat(result.path("duration").asLong()).isEqualTo(300);
        assertThat(result.path("timestamp").asLong()).isEqualTo(base);
        // 1-2 comes before 1-10, which a plain string sort would reverse. The span under callstack
        // "other" is left out.
        assertThat(result.path("callstack")).extracting(span -> span.path("spanId").asText()).containsExactly("1", "1-1", "1-2", "1-10");
        JsonNode child = result.path("callstack").get(1);
        // Span 1-1's events come as 2 then 10, though 10 was stamped earlier and sorts first as a
        // string.
        assertThat(child.path("events")).extracting(event -> event.path("eventId").asText()).containsExactly("2", "10");
        // The flat tags.env field of the record comes back as a nested tags object.
        assertThat(result.path("callstack").get(0).path("tags").path("env").asText()).isEqualTo("prod");
    }

    @Test
    void queryTraceChainReturnsEverySpanOfTheTrace() {
        ingest(span(0, "10.0.0.1", "c1", "1", "300"), span(1, "10.0.0.2", "c2", "1-1", "80"), span(2, "10.0.0.1", "c1", "1-2", "20"));
        JsonNode result = get("trace/queryTraceChain?traceId=" + app).path("data");
        assertThat(result.path("traceId").asText()).isEqualTo(app);
        assertThat(result.path("duration").asLong()).isEqualTo(300);
        // The chain crosses both callstacks and both hosts in the order they were stamped, seconds
        // 0, 1 and 2.
        assertThat(result.path("chain")).extracting(span -> span.path("callstackId").asText() + "/" + span.path("spanId").asText())
                .containsExactly("c1/1", "c2/1-1", "c1/1-2");
    }

    /**
     * A span of the trace whose id is the app name.
     */
    private Map<String, Object> span(int second, String hostIp, String callstackId, String spanId, String duration) {
        // Every span has processId 42 and tags.env prod, which the callstack assertions read.
        return record("monitor_trace", second, hostIp, "type", "Span", "traceId", app, "callstackId", callstackId, "spanId", spanId,
                "duration", duration, "processId", "42", "group", "http", "name", "GET /", "status", "OK", "tags.env", "prod");
    }

    private Map<String, Object> event(int second, String spanId, String eventId) {
        return record("monitor_trace", second, "10.0.0.1", "type", "Event", "traceId", app, "callstackId", "c1", "spanId", spanId,
                "eventId", eventId, "duration", "0", "processId", "42");
    }
}

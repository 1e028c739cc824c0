/*
 * With monitor.port set to 1, the host cannot reach VictoriaLogs. Queries then answer a 400
 * envelope with the controller's fixed message instead of failing the request.
 */
package io.github.belnorex.monitor.host;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

/**
 * The host pointed at a port where no VictoriaLogs listens.
 */
@TestPropertySource(properties = "monitor.port=1")
class VictoriaLogsDownTest extends HostTestSupport {

    @Test
    void queriesAnswerTheControllersError() {
        JsonNode result = post("trace/sampleCallstacks", param());
        assertThat(result.path("code").asInt()).isEqualTo(400);
        assertThat(result.path("message").asText()).isEqualTo("服务器异常：查询VictoriaLogs失败");
    }
}

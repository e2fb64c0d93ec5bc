/*
 * Runs ServiceClient against a DHubServiceStub on a free port and against a port with no listener,
 * and checks both forms of the error message. When the service refuses a request, the message
 * gives the method and route followed by the service's error text. When the connection fails, it
 * gives the method and the full URL.
 */
package de.elroren.dhub2.servicemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elroren.dhub2.Program;
import de.elroren.dhub2.stub.DHubServiceStub;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class ServiceClientTest {
    @Test
    void aRefusedRequestThrowsWithTheServiceErrorText() throws IOException {
        DHubServiceStub stub = DHubServiceStub.start(0);
        try {
            ServiceClient client = new ServiceClient();
            // setBaseUrl drops the trailing slash, so the routes still resolve.
            client.setBaseUrl("http://127.0.0.1:" + stub.port() + "/");
            IOException unknown = assertThrows(IOException.class, () -> client.deleteProgram("missing"));
            assertEquals("DELETE /api/programs?id=missing failed: unknown program: missing", unknown.getMessage());

            Program program = new Program();
            program.id = "broken";
            program.path = "/no/such/program.jar";
            // Saving a program whose path does not exist succeeds; only running it fails.
            client.saveProgram(program);
            IOException run = assertThrows(IOException.class, () -> client.runProgram("broken"));
            assertEquals("POST /api/run?id=broken failed: file not found: /no/such/program.jar", run.getMessage());
        } finally {
            stub.stop();
        }
    }

    @Test
    void anUnreachableServiceThrowsWithTheConnectionError() throws IOException {
        int port;
        // Opening and closing a socket yields a port number with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ServiceClient client = new ServiceClient();
        client.setBaseUrl("http://127.0.0.1:" + port);
        IOException error = assertThrows(IOException.class, client::loadSnapshot);
        assertTrue(error.getMessage().startsWith("GET http://127.0.0.1:" + port + "/api/snapshot failed: "), error.getMessage());
    }
}

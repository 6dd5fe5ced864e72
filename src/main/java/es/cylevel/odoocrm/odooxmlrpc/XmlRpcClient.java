/*
 * Sends method calls to one fixed URL through aXMLRPC and returns the raw result object.
 */
package es.cylevel.odoocrm.odooxmlrpc;

import de.timroes.axmlrpc.XMLRPCClient;

import java.net.URL;

/**
 * XML-RPC client of one server URL. The protocol is handled by aXMLRPC; its checked errors are
 * turned into XMLRPCException.
 */
public class XmlRpcClient {

    private final XMLRPCClient client;

    public XmlRpcClient(URL url) {
        this.client = new XMLRPCClient(url);
    }

    public Object call(String method, Object... params) {
        try {
            return client.call(method, params);
        } catch (de.timroes.axmlrpc.XMLRPCException e) {
            // The library exception is kept as the cause, so its message and stack trace stay
            // available to callers.
            throw new XMLRPCException(e);
        }
    }
}

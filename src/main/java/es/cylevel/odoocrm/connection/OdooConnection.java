package es.cylevel.odoocrm.connection;

import com.crashlytics.android.Crashlytics;

import es.cylevel.odoocrm.odooxmlrpc.XmlRpcClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

public class OdooConnection {
    private URL xmlRpcUrl;
    private XmlRpcClient client;
    private String serverUrl;
    private String username;
    private String password;
    private String database;

    /**
     * Constructor de la clase
     *
     * @param serverUrl Url del servidor Odoo
     * @param database  Nombre de la base de datos
     * @param username  Nombre de usuario para conectarse
     * @param password  Contraseña del usuario
     * @param path      Url a la que conectarse (object o common)
     */
    public OdooConnection(String serverUrl, String database, String username, String password, String path) throws MalformedURLException {
        this.serverUrl = serverUrl;
        this.database = database;
        this.username = username;
        this.password = password;
        try {
            // For path "object" this gives "<serverUrl>/xmlrpc/2/object". A trailing slash in
            // serverUrl is kept as is.
            this.xmlRpcUrl = new URL(String.format("%s/xmlrpc/2/%s", serverUrl, path));
            this.client = new XmlRpcClient(this.xmlRpcUrl);
        } catch (MalformedURLException e) {
            Crashlytics.logException(e);
            throw new MalformedURLException();
        }
    }

    /**
     * Se conecta al servidor Odoo y obtiene el código identificador del usuario.
     * Si el servidor responde con un booleano (no se ha podido autenticar) se devuelve 0.
     *
     * @return El código identificador del usuario si se ha conseguido autenticar correctamente,
     * o 0 en caso contrario.
     */
    public int authenticate() {
        Object result = client.call("authenticate", this.database, this.username, this.password, new HashMap());
        // A Boolean reply means authentication failed, and 0 stands for "no user". Any other reply
        // is cast to Integer, so a different type throws ClassCastException.
        if (result instanceof Boolean) {
            // Ha ocurrido un error
            return 0;
        }
        return (Integer) result;
    }

    /**
     * Ejecuta una llamada al servidor Odoo con el método y
     * parámetros pasados y se identifica con el código uid pasado.
     *
     * @param uid        Cod. identificativo del usuario en Odoo
     * @param model      Nombre del modelo a llamar (Tipo de entidad a buscar)
     * @param method     Método que ejecutará contra el modelo
     * @param parameters Parametros a pasar a la llamada al servidor
     * @return Objeto resultado de ejecutar contra el modelo el método pasado por parámetro
     */
    public Object executeKw(int uid, String model, String method, List parameters) {
        // Each call authenticates with the uid and password, not the username.
        return client.call("execute_kw", this.database, uid, this.password, model, method, parameters);
    }

    /**
     * parameters is the search domain. fields, offset, limit and order go as keyword arguments,
     * and the context language is fixed to es_ES.
     */
    public Object searchRead(int uid, String model, List<List<List<Object>>> parameters, List<String> fields, int offset, int limit, String order) {

        // Copied into final locals because the anonymous HashMap subclasses below capture them.
        final List<String> fieldsToSearch = fields;
        final int offsetToSearch = offset;
        final int limitToSearch = limit;
        final String orderToSearch = order;

        // Opciones de la búsqueda
        HashMap kwargs = new HashMap<String, Object>() {{
            put("fields", fieldsToSearch);
            put("offset", offsetToSearch);
            put("limit", limitToSearch);
            put("order", orderToSearch);
            put("context", new HashMap<String, String>() {{
                put("lang", "es_ES");
            }});
        }};
        // Same positional layout as executeKw with the method set to search_read, plus the keyword
        // map last.
        Object[] params = {this.database, uid, this.password, model, "search_read", parameters, kwargs};


        return client.call("execute_kw", params);
    }

}

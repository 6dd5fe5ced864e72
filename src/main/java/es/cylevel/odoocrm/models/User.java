/*
 * Holds a user id and name with getters only; this class never assigns either field.
 */
package es.cylevel.odoocrm.models;

/**
 * Odoo user, the salesperson of an opportunity (res.users): id and name, as Odoo relations carry it.
 */
public class User {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

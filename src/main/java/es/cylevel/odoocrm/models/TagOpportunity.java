/*
 * Holds a tag id and name with getters only; this class never assigns them.
 */
package es.cylevel.odoocrm.models;

/**
 * Tag of an opportunity (crm.lead.tag): id and name, as Odoo relations carry it.
 */
public class TagOpportunity {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

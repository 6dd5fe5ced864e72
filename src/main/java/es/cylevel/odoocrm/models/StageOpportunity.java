/*
 * Holds a stage id and name with getters only; this class never assigns them.
 */
package es.cylevel.odoocrm.models;

/**
 * Stage of an opportunity (crm.stage): id and name, as Odoo relations carry it.
 */
public class StageOpportunity {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

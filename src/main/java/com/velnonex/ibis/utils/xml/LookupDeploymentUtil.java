/*
 * Turns database connection settings, stored as compressed XML blobs under properties whose names
 * start with "DB: ", into flat numbered properties (N.dbURL, N.driverClass, N.user, N.Password),
 * and writes edits back into the blobs. setupDBConnectionProperties clears the old numbered
 * entries, gives each blob that decompresses an index, and records index to blob name in the map
 * property "db.connection.alias". updateDBConnectionProperties uses that alias map to find each
 * blob again. It therefore depends on setup having run first.
 */
package com.velnonex.ibis.utils.xml;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.util.List;
import java.util.Map;

import org.dom4j.Document;

public class LookupDeploymentUtil {

    /**
     * Example: if "DB: a" and "DB: b" both decompress, they get indices 0 and 1, with 0.dbURL,
     * 1.dbURL and so on, and an alias map of {0="DB: a", 1="DB: b"}.
     */
    public static void setupDBConnectionProperties(IBISPropertyHandler ibisProps) {
        if (ibisProps == null) {
            return;
        }
        //remove old property
        ibisProps.removeProperty("db.connection.alias");
        //remove all old DB connection properties
        int counter = 0;
        String propName = "";
        // Old entries are removed index by index from 0, and the loop stops at the first index
        // with no N.dbURL, so entries after a gap in the numbering stay in place.
        while (true) {
            propName = counter + ".dbURL";
            if (ibisProps.getProperty(propName) == null) {
                break;
            }
            //else remove property
            ibisProps.removeProperty(propName);
            propName = counter + ".driverClass";
            ibisProps.removeProperty(propName);
            propName = counter + ".user";
            ibisProps.removeProperty(propName);
            propName = counter + ".Password";
            ibisProps.removeProperty(propName);
            counter++;
        }
        //add new properties
        List<String> names = ibisProps.getPropertyNames();
        // The counter restarts at 0 and advances only for blobs that decompress, so a skipped blob
        // leaves no hole in the new numbering.
        counter = 0;
        MapProperty mp = new MapProperty("db.connection.alias");
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            if (name.startsWith("DB: ")) {
                String xmlData = ibisProps.getProperty(name);
                Document doc = XmlUtil.decompressXML(xmlData);
                if (doc == null) {
                    continue;
                }
                IBISPropertyHandler cfg = new IBISPropertyHandler(doc);
                mp.setProperty(PropertyHelper.createProperty("" + counter, name));
                //now set correct properties
                //get the DB connection props from the blob
                String url = cfg.getProperty("dbURL");
                ibisProps.setProperty(counter + ".dbURL", url);
                String driver = cfg.getProperty("driverClass");
                ibisProps.setProperty(counter + ".driverClass", driver);
                String user = cfg.getProperty("user");
                ibisProps.setProperty(counter + ".user", user);
                String passwd = cfg.getProperty("Password");
                // The password goes in as a PasswordProperty instead of a plain string value.
                ibisProps.setProperty(new PasswordProperty(counter + ".Password", passwd));
                counter++;
            }
        }//for
        // The alias map is stored only if at least one connection was found. The old alias was
        // removed above, so with none found the property is absent and
        // updateDBConnectionProperties returns at once.
        if (counter > 0) {
            ibisProps.setProperty(mp);
        }
        // The handler is saved only when it is backed by a file name.
        if (ibisProps.getFileName() != null) {
            ibisProps.save();
        }
    }

    /**
     * For each index N, this looks up the blob name in the alias map, applies the current N.*
     * values to the decoded blob, and stores it again compressed. It stops at the first index with
     * no N.dbURL, and it does not save the handler.
     */
    public static void updateDBConnectionProperties(IBISPropertyHandler ibisProps) {
        MapProperty mp = (MapProperty) ibisProps.get("db.connection.alias");
        if (mp == null) {
            return;
        }
        Map<String, String> alias = mp.toMap();
        int counter = 0;
        while (true) {
            String tbName = alias.get("" + counter);
            String propName = counter + ".dbURL";
            if (ibisProps.getProperty(propName) == null) {
                break;
            }
            // An index with no alias entry is skipped, but the loop goes on to the next index.
            if (tbName != null) {
                //now set correct properties
                //get the DB connection props from the blob
                String xmlData = ibisProps.getProperty(tbName);
                Document doc = XmlUtil.decompressXML(xmlData);
                if (doc != null) {
                    IBISPropertyHandler cfg = new IBISPropertyHandler(doc);
                    String value = ibisProps.getProperty(propName);
                    // Only non-null numbered values override the blob, so any field without a
                    // numbered property keeps its value from the blob.
                    if (value != null) {
                        cfg.setProperty("dbURL", value);
                    }
                    propName = counter + ".driverClass";
                    value = ibisProps.getProperty(propName);
                    if (value != null) {
                        cfg.setProperty("driverClass", value);
                    }
                    propName = counter + ".user";
                    value = ibisProps.getProperty(propName);
                    if (value != null) {
                        cfg.setProperty("user", value);
                    }
                    propName = counter + ".Password";
                    value = ibisProps.getProperty(propName);
                    if (value != null) {
                        cfg.setProperty(new PasswordProperty("Password", value));
                    }
                    doc = cfg.getDocument();
                    if (doc != null) {
                        // The blob is stored again under its original property name.
                        ibisProps.setProperty(tbName, XmlUtil.compressDocument(doc, tbName));
                    }
                }
            }
            counter++;
        }
    }
}

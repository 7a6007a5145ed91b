/*
 * Reads and writes a user's creation date, last login date and password history in a property
 * handler, storing dates as ISO 8601 text. Passwords are kept as a list property of hash strings,
 * each with a "created" attribute; getLastPasswords parses them and sorts them oldest first, so
 * getPassword's last element is the current one. addPassword reads that list, may reject a reused
 * hash, appends the new hash stamped with the current time, and trims entries beyond the newest
 * five that are older than the storage timeframe. It then writes the whole list back.
 */
package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.formatter.ISO8601DateTimeFormat;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.l2fprod.common.propertysheet.Property;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This Class is a Wrapper for the Meta data of a user,
 * held in the given properties.
 *
 * defines LastLogin, CreationDate, and all Passwords within
 * this abstraction...
 */
public class UserMetaData {

    private static final IBISTracer Tracer = IBISTracer.getTracer(UserMetaData.class);

    // Properties
    private static final String META_LastLoginDate = "LastLoginDate";
    private static final String META_CreationDate = "CreatedDate";
    private static final String META_Passwords = "Passwords";

    private final IBISPropertyHandler ph;
    private static final UserPasswordSorter pwdSorter = new UserPasswordSorter();

    /**
     * 3 × 30 × 24 × 60 × 60 evaluates as int to 7,776,000, and the final × 1000L makes it the long
     * 7,776,000,000 ms, i.e. 90 days.
     */
    private static final long pwdStorageTimeframe = 3 * 30 * 24 * 60 * 60 * 1000L; //Always store the last passwords which have been valid for at least this time span - currently 3 months. As a safety measure, the last 5 passwords are always remembered.
    public UserMetaData(IBISPropertyHandler properties){
        this.ph = properties;
    }

    public IBISPropertyHandler getProperties(){
        return ph;
    }

    public void setCreationDate(Date date){
        ph.setProperty(META_CreationDate, new ISO8601DateTimeFormat().format(date));
    }

    public Date getCreationDate(){
        return parseDate(ph.getProperty(META_CreationDate));
    }

    public void setLastLoginDate(Date date){
        ph.setProperty(META_LastLoginDate, new ISO8601DateTimeFormat().format(date));
    }

    public Date getLastLoginDate(){
        return parseDate(ph.getProperty(META_LastLoginDate));
    }


    /**
     * Returns null both for an absent property and for text that does not parse; the parse error
     * is only logged at debug level.
     */
    private Date parseDate(String s){
        if (s == null) {
            return null;
        }
        Date result = null;
        try {
            result = new ISO8601DateTimeFormat().parse(s);
        } catch (Exception ex){
            Tracer.debug(ex);
        }
        return result;
    }

    public UserPassword getPassword() {
        List<UserPassword> list = getLastPasswords();
        if (list.size() == 0) {
            return null;
        }
        // After the oldest-first sort the last element is the newest password; null when none is
        // stored.
        return list.get(list.size() - 1);
    }


    public List<UserPassword> getLastPasswords(){
        // A missing Passwords property, or one that is not a list, gives an empty list; the result
        // is sorted by creation time with a stable sort, so equal times keep their stored order.
        List<UserPassword> list = new LinkedList<UserPassword>();
        IBISProperty prop = ph.get(META_Passwords);
        if(prop instanceof ListProperty){
            ListProperty listProp = (ListProperty)prop;
            Property[] props = listProp.getPropertyArray();
            int size = props.length;
            for(int i = 0; i < size; i++){
                try{
                    // Entries whose "created" attribute is missing or does not parse are skipped
                    // without logging.
                    list.add(new UserPassword(((IBISProperty)props[i]).getStringValue(), new ISO8601DateTimeFormat().parse(((IBISProperty)props[i]).getAttribute("created"))));
                }catch(Exception ex){

                }
            }
        }


        // sort list
        Collections.sort(list,pwdSorter);
        return list;
    }

    public void addPassword(String passwordHash) throws VelnonexException{
        List<UserPassword> list = getLastPasswords();
        // With the extended limit setting on, a hash equal to any remembered one is rejected by
        // exact string match; with it off, reuse is allowed.
        if(ServerConfiguration.getBoolProperty(ServerConfiguration.UserPasswordExtendedLimit)){
            Iterator<UserPassword> it =  list.iterator();
            while(it.hasNext()){
                UserPassword password = it.next();
                if(password.getPasswordHash().equals(passwordHash)){
                    throw new VelnonexException("UserPasswordExtendedInvalid");
                }
            }
        }

        list.add(new UserPassword(passwordHash));

        // Trimming starts only above five entries. The list is reversed to newest first, so
        // indexes 0 to 4 are always kept, and later ones are removed only if created at or before
        // limitTime. Example: seven entries whose two oldest are 20 and 100 days old end as six,
        // with the 100-day one dropped. The array snapshot keeps the indexes stable while the list
        // shrinks.
        if(list.size() > 5){
            Collections.reverse(list);
            long limitTime = new Date().getTime() - pwdStorageTimeframe;
            UserPassword[] pwds = list.toArray(new UserPassword[list.size()]);
            int size = list.size();
            for(int i = 5; i < size; i++){
                if(pwds[i].getCreatedDate().getTime() <= limitTime){ //Only remove passwords which are at least pwdStorageTimeframe old
                    list.remove(pwds[i]);
                }
            }
        }

        // After trimming, the list may be written newest first; order does not matter, because
        // getLastPasswords sorts again on read.
        setPasswordList(list);
    }

    private void setPasswordList(List<UserPassword> list){
        // save passwords in Properties

        ListProperty listProp = new ListProperty(META_Passwords);

        int size = list.size();
        for(int i = 0; i < size; i++){
            UserPassword password = list.get(i);
            // Each entry gets an empty name; only its value and its created attribute are read
            // back.
            StringProperty pwd = new StringProperty("", password.getPasswordHash());
            pwd.setAttribute("created", new ISO8601DateTimeFormat().format(password.getCreatedDate()));
            listProp.addProperty(pwd);
        }
        ph.setProperty(listProp);
    }

    static class UserPasswordSorter implements Comparator<UserPassword> {

        @Override
        public int compare(UserPassword pwd1, UserPassword pwd2) {
            // Orders by creation time, ascending; both dates have to be non-null, because getTime
            // is called on each.
            if(pwd1.getCreatedDate().getTime() < pwd2.getCreatedDate().getTime()){
                return -1;
            }else if(pwd1.getCreatedDate().getTime() > pwd2.getCreatedDate().getTime()){
                return 1;
            }
            return 0;
        }

    }

    public static class UserPassword {

        private String passwordHash;
        private Date createdDate;

        /**
         * Stamps the current time; addPassword uses this for the new hash.
         */
        public UserPassword(String passwordHash){
            this.passwordHash = passwordHash;
            this.createdDate = new Date();
        }
        public UserPassword(String passwordHash, Date createdDate){
            this.passwordHash = passwordHash;
            this.createdDate = createdDate;
        }

        public Date getCreatedDate(){
            return createdDate;
        }

        public String getPasswordHash(){
            return this.passwordHash;
        }
    }
}

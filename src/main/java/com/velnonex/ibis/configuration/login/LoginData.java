/*
 * Plain mutable bean holding one login profile's stored settings. Every field is read and written
 * through a matching getter and setter with no checks, so null strings and an id of 0 pass through
 * unchanged.
 */
package com.velnonex.ibis.configuration.login;

/**
 * The stored details of a login profile apart from its connection: id, name, comment, language and
 * how the password is kept.
 */
public class LoginData {
    private int id;
    private String name;
    private String comment;
    /**
     * Kept apart from savingPasswordPossible, and the bean does not tie the two together, so
     * savePassword can be true while savingPasswordPossible is false.
     */
    private boolean savePassword;
    private boolean savingPasswordPossible;
    private String language;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
    public boolean isSavePassword() { return savePassword; }
    public void setSavePassword(boolean savePassword) { this.savePassword = savePassword; }
    public boolean isSavingPasswordPossible() { return savingPasswordPossible; }
    public void setSavingPasswordPossible(boolean savingPasswordPossible) { this.savingPasswordPossible = savingPasswordPossible; }
    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }
}

package com.cydeto.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UsernameValidator {

    private Pattern pattern;
    private Matcher matcher;
    /**
     * One letter or digit, then any single character, then 1 to 12 letters, digits, '_' or '.',
     * giving 3 to 14 characters in all. "ab_" matches and "ab" does not.
     */
    private static final String USERNAME_PATTERN = "^[A-Za-z0-9].[A-Za-z0-9_.]{1,12}$";

    public UsernameValidator() {
        pattern = Pattern.compile(USERNAME_PATTERN);
    }

    /**
     * Validate a username with regular expression
     *
     * @param username username for validation
     * @return true valid username, false invalid username
     */
    public boolean validate(final String username) {

        // A null username throws NullPointerException.
        matcher = pattern.matcher(username);
        return matcher.matches();
    }
}

/*
 * Two subscription flags, both false by default, with a hand-built JSON rendering.
 */
package com.fennomex.vengine.datatype;

import com.fennomex.vengine.util.StringUtils;

public class Packages {
    /**
     * Package-private, so same-package code can set them without the setters.
     */
    boolean premium = false;
    boolean subscribedToCarnaticViolinBasic = false;

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public boolean isSubscribedToCarnaticViolinBasic() {
        return subscribedToCarnaticViolinBasic;
    }

    public void setSubscribedToCarnaticViolinBasic(boolean subscribedToCarnaticViolinBasic) {
        this.subscribedToCarnaticViolinBasic = subscribedToCarnaticViolinBasic;
    }

    /**
     * Builds the object by concatenating StringUtils fragments inside braces; the third argument
     * is false for the first element and true for the second, final one.
     */
    public String toJson()
    {
        String json = "{";
        json += StringUtils.printElementAsJson("premium", isPremium(), false);
        json += StringUtils.printElementAsJson("subscribedToCarnaticViolinBasic", isSubscribedToCarnaticViolinBasic(), true);
        json += "}";
        return json;
    }

    @Override
    public String toString() {
        return "Packages [premium=" + premium + ", subscribedToCarnaticViolinBasic=" + subscribedToCarnaticViolinBasic
                + "]";
    }
}

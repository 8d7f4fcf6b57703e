// Stand-in for net.billylieurance.azuresearch.AzureSearchResultSet (not served): the results of
// one page of a query.
package net.billylieurance.azuresearch;

import java.util.ArrayList;

public class AzureSearchResultSet {
    private final ArrayList<AzureSearchImageResult> asrs = new ArrayList<AzureSearchImageResult>();

    void addResult(AzureSearchImageResult result) {
        asrs.add(result);
    }

    public ArrayList<AzureSearchImageResult> getAsrs() {
        return asrs;
    }
}

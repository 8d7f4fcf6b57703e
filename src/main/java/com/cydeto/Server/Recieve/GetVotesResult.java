package com.cydeto.Server.Recieve;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Votes per frame under each filter: "ALL", "FRIENDS", "BOYS" and "GIRLS".
 */
public class GetVotesResult {
    public HashMap<String, ArrayList<FrameWithVotes>> VotesFilters;
}

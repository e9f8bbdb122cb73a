package ru.calriria.m.downloader;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

import ru.calriria.m.model.Ticket;

/**
 * Merges a downloaded ticket list into the local one. Two tickets count as the same when they are
 * equal or their ids match.
 */
public class DifferenceFinderImpl implements DifferenceFinder<Ticket> {

    private final boolean shouldRewrite;

    /**
     * This constructor never rewrites.
     */
    DifferenceFinderImpl() {
        shouldRewrite = false;
    }

    public DifferenceFinderImpl(boolean shouldRewrite) {
        this.shouldRewrite = shouldRewrite;
    }

    @Override
    public Pair<Result, List<Ticket>> find(List<Ticket> remote, List<Ticket> local) {
        // If need to rewrite data - just return remote as is
        if (shouldRewrite) return new Pair<>(Result.FIRST_ADDITION, remote);

        // Copy local list for further modification
        List<Ticket> current = new ArrayList<>(local);

        // Example: local {A, B} and remote {B, C} give additions {C} and removals {A}, so the
        // result is ADDITION_REMOVAL with 1 and 1.
        List<Ticket> additions = difference(remote, current);
        // An empty local list takes every remote ticket as FIRST_ADDITION, and removals are not
        // computed.
        if (additions.size() > 0 && current.size() == 0) {
            current.addAll(additions);
            return new Pair<>(Result.FIRST_ADDITION, current);
        }

        List<Ticket> removals = difference(current, remote);

        if (additions.size() == 0 && removals.size() == 0) {
            // There is no difference
            return new Pair<>(Result.NOT_FOUND, current);
        }

        if (additions.size() > 0 && removals.size() == 0) {
            // There are only additions
            current.addAll(additions);
            Result result = Result.ADDITION;
            result.additions = additions.size();
            return new Pair<>(result, current);
        }

        // Reached only when removals is non-empty.
        if (additions.size() == 0) {
            // There are only removals
            remove(current, removals);
            Result result = Result.REMOVAL;
            result.removals = removals.size();
            return new Pair<>(result, current);
        }

        // There are both additions and removes
        remove(current, removals);
        Result result = Result.ADDITION_REMOVAL;
        result.additions = additions.size();
        result.removals = removals.size();
        current.addAll(additions);
        return new Pair<>(result, current);
    }

    /**
     * Drops every ticket from current that shares an id with a removal, except removals already
     * marked as entered; those stay. The reported count still includes the kept ones.
     */
    private void remove(List<Ticket> current, List<Ticket> removals) {
        for (Ticket ticketToRemove : removals) {
            // Skip tickets which was scanned
            if (ticketToRemove.isEntry()) continue;
            String id = ticketToRemove.getId();
            for (int i = 0; i < current.size(); i++) {
                String currentId = current.get(i).getId();
                if (id.equals(currentId)) current.remove(i--);
            }
        }
    }

    /**
     * Find difference operation (minuend - substructed)
     * between <b>minuend</b> and <b>substructed</b> collections
     *
     * @param minuend      first collection (from which will be substructed)
     * @param substructed  collection to substruct from minuend
     * @return list of substruction results
     */
    private List<Ticket> difference(List<Ticket> minuend, List<Ticket> substructed) {
        List<Ticket> difference = new ArrayList<>();
        for (Ticket target : minuend) {
            if (!substructed.contains(target) && !containsId(substructed, target.getId())) {
                difference.add(target);
            }
        }
        return difference;
    }

    /**
     * This is a linear scan, so difference costs grow with the product of both list sizes.
     */
    private boolean containsId(List<Ticket> substructed, String id) {
        for (Ticket ticket : substructed) {
            if (id.equals(ticket.getId())) return true;
        }
        return false;
    }

}

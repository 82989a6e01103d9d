/*
 * Lazy static lookup of TransitionState rows by id: the first getTransitionState call opens its
 * own session, loads the whole table into a map and closes the session, and later calls read the
 * map.
 */
package org.obrinix.monitoring.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.obrinix.metadb.dbutils.HibernateUtil;
import org.obrinix.metadb.model.TransitionState;

/**
 * Transition states of MetaDB keyed by id, loaded on first use and never refreshed.
 */
public class TransitionStateCache {

	private static Map<Integer, TransitionState> transitionStates = null;

	public static TransitionState getTransitionState(int idState) {
		if (transitionStates == null) {
			loadTransitionStates();
		}
		// Returns null for an id with no row.
		return transitionStates.get(idState);
	}

	@SuppressWarnings("unchecked")
	private static synchronized void loadTransitionStates() {
		Session aSession = HibernateUtil.getSessionFactory().openSession();
		try {
			Map<Integer, TransitionState> states = new HashMap<Integer, TransitionState>();
			List<TransitionState> list = aSession.createQuery(
					"from org.obrinix.metadb.model.TransitionState").list();
			for (TransitionState transitionState : list) {
				states.put(transitionState.getIdState(), transitionState);
			}
			// Assigned only after the loop, so a failing query leaves the field null and the next
			// call tries again.
			transitionStates = states;
		} finally {
			aSession.close();
		}
	}
}

/*
 * Checks how a small process graph is broken down into a tree of triconnected components. A test
 * mapping fills the graph by hand in createMapping, RPST does the decomposition in its
 * constructor, and the tests walk the resulting polygon and bond components. A graph that has a
 * source but no sink must be refused at construction.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors.BaseEdgeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors.BaseModelAdaptor;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors.BaseNodeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.exceptions.SinkNodeException;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.graph.Node;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.mapping.Mapping;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class RPSTTest {

	/**
	 * A model with no nodes and no edges, because the test mapping builds its graph itself instead
	 * of reading it from a model.
	 */
	private static final BaseModelAdaptor<BaseNodeAdaptor, BaseEdgeAdaptor> EMPTY_MODEL =
		new BaseModelAdaptor<BaseNodeAdaptor, BaseEdgeAdaptor>() {
			@Override
			public List<BaseNodeAdaptor> getNodes() {
				return Collections.emptyList();
			}

			@Override
			public List<BaseEdgeAdaptor> getFlowEdges() {
				return Collections.emptyList();
			}
		};

	/** s -> x, x splits to y and j, y -> j, j -> e; with or without a sink marked. */
	private static Mapping<BaseNodeAdaptor, BaseEdgeAdaptor> splitJoin(final boolean withSink) {
		// createMapping is overridden to fill the inherited graph directly; withSink only decides
		// whether e is registered as sink, which is all that tells the two tests apart.
		return new Mapping<BaseNodeAdaptor, BaseEdgeAdaptor>(EMPTY_MODEL) {
			@Override
			protected void createMapping() {
				Node s = graph.createNode("s"), x = graph.createNode("x"), y = graph.createNode("y");
				Node j = graph.createNode("j"), e = graph.createNode("e");
				graph.addSource(s);
				if (withSink) {
					graph.addSink(e);
				}
				graph.createEdge(s, x);
				graph.createEdge(x, y);
				graph.createEdge(x, j);
				graph.createEdge(y, j);
				graph.createEdge(j, e);
			}
		};
	}

	@Test
	void splitAndJoinBecomeABondInsideTheSequence() throws Exception {
		// The root is a sequence that holds two edges of its own and has the split-join between x
		// and j as its only child.
		TriconnectedComponent root = new RPST(splitJoin(true)).getRoot();
		assertEquals(ComponentType.POLYGON, root.getType());
		assertEquals(2, root.getEdges().size());
		assertEquals(1, root.getChildren().size());
		// The bond between x and j holds the direct edge x->j itself and the path through y as its
		// single child, a polygon of the two edges x->y and y->j.
		TriconnectedComponent bond = root.getChildren().get(0);
		assertEquals(ComponentType.BOND, bond.getType());
		assertEquals(1, bond.getEdges().size());
		assertEquals(1, bond.getChildren().size());
		TriconnectedComponent branch = bond.getChildren().get(0);
		assertEquals(ComponentType.POLYGON, branch.getType());
		assertEquals(2, branch.getEdges().size());
	}

	@Test
	void aGraphWithoutSinkIsRejected() {
		// Without addSink the constructor itself throws, so no tree is built.
		assertThrows(SinkNodeException.class, () -> new RPST(splitJoin(false)));
	}
}

package app.viewer;

import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.util.Vector;

import javax.media.jai.RenderedOp;

/**
 * Utility class to manipulate rendered operations
 */
public class RenderedOpUtil {

	/**
	 * Applies rendering hints to the specified chain of rendered operations
	 * @param source source image
	 * @param hints rendering hints
	 */
	public static void applyRenderingHints(
		RenderedImage source,
		RenderingHints hints) {
		if (!(source instanceof RenderedOp))
			return;

		// walk the chain of operations
		RenderedOp node = (RenderedOp) source;
		// Only the first sink is followed, so branches through other sinks get no hints.
		while (node != null) {
			String name = node.getOperationName();
			node.setRenderingHints(hints);

			// go up the hierarchy through the first sink
			Vector vectorSinks = node.getSinks();
			if (vectorSinks == null
				|| vectorSinks.isEmpty()
				|| !(vectorSinks.get(0) instanceof RenderedOp))
				node = null;
			else
				node = (RenderedOp) vectorSinks.get(0);
		}

	}

	/**
	 * Finds the specified operation that lies on the hierarchy of operations of 
	 * the supplied source image
	 * @param source source image
	 * @param nameOperation name of the operation that we are looking for
	 * @param nodeOperation second name of the operation that we are looking for
	 * if this variable is null, just the first name is used
	 * @return rendered operation (if found)
	 */
	public static RenderedOp findOperation(
		RenderedImage source,
		String nameOperation,
		String nodeOperation) {
		if (!(source instanceof RenderedOp))
			return null;

		// go down the hierarchy and find out whether the operation has been done already
		RenderedOp node = (RenderedOp) source;
		while (node != null) {
			// Outside the node-name case this property is ignored; with a node name it must not be
			// null, since equals is called on it.
			Object property = node.getProperty("nodeOperation");
			String nameOp = "";
			String nodeOp = "";

			String opData = node.getOperationName();
			if (nodeOperation != null
				&& !property.equals(Image.UndefinedProperty))
				nodeOp = (String) node.getProperty("nodeOperation");

			// check whether this operation has been applied previously
			if (nodeOperation == null) {
				// Without a node name the first match by operation name alone is returned, walking
				// from the given image toward the root.
				if (opData.equals(nameOperation))
					return node;
			} else {
				if (opData.equals(nameOperation)
					&& nodeOp.equals(nodeOperation))
					return node;
			}

			// jump up to parent node (if available)
			if (node.getNumSources() > 0) {
				Object objectToCheck = node.getSourceObject(0);
				if (objectToCheck instanceof RenderedOp)
					node = (RenderedOp) objectToCheck;
				else
					node = null;
			} else
				node = null;
		}

		return null;
	}

	/**
	 * Gets the first source of the specified operation that lies on the 
	 * hierarchy of operations of the supplied source image.
	 * @param source source image
	 * @param nameOperation name of the operation that we are looking for
	 * @param nodeOperation second name of the operation that we are looking for
	 * if this variable is null, just the first name is used
	 * @return first source of the operation (if found)
	 */
	public static Object findOperationSource(
		RenderedImage source,
		String nameOperation,
		String nodeOperation) {
		Object sourceObject = null;
		Object sourceImage = null;
		RenderedOp op = findOperation(source, nameOperation, nodeOperation);

		if (op == null)
			return null;

		if (op.getNumSources() == 0)
			return null;

		return op.getSourceObject(0);

	}



	/**
	 * Bypass the specified operation that lies on the chain of operations
	 * of the supplied source image. If the operations are based on multisource,
	 * the first source will be used
	 * @param source source image
	 * @param nameOperation name of the operation that we are looking for
	 * @param nodeOperation second name of the operation that we are looking for
	 * if this variable is null, just the first name is used
	 * @return new modified source without the specified operation
	 */
	public static RenderedImage bypassOperation(
		RenderedImage source,
		String nameOperation,
		String nodeOperation) {
		if (!(source instanceof RenderedOp))
			return null;

		// go down the hierarchy and find out whether the operation has been done already
		RenderedOp node = (RenderedOp) source;
		RenderedOp nodeChild = null;
		Object nodeSources = null;
		while (node != null) {
			if (node.getNumSources() == 0)
				nodeSources = null;
			else
				nodeSources = node.getSourceObject(0);

			Object property = node.getProperty("nodeOperation");
			String nameOp = "";
			String nodeOp = "";

			String opData = node.getOperationName();
			if (nodeOperation != null
				&& !property.equals(Image.UndefinedProperty))
				nodeOp = (String) node.getProperty("nodeOperation");

			// check whether this operation has been applied previously
			boolean found = false;
			if (nodeOperation == null) {
				if (opData.equals(nameOperation))
					found = true;
			} else {
				if (opData.equals(nameOperation)
					&& nodeOp.equals(nodeOperation))
					found = true;
			}

			// Every sink of the match is reconnected to its source 0, which removes the node from
			// the chain.
			if (found) {
				Vector sinks = node.getSinks();
				// Rewrite chain of nodes
				if (sinks != null)
					for (int i = 0; i < sinks.size(); i++) {
						RenderedOp nd = (RenderedOp) sinks.elementAt(i);
						nd.setSource(nodeSources, 0);
					}

				// no previous node, it means that we are deleting the root node
				if (nodeChild != null)
					return source;
				else
					return (RenderedImage) nodeSources;
			} else {
				nodeChild = node;
			}

			// jump up to parent node (if available)
			if (nodeSources instanceof RenderedOp)
				node = (RenderedOp) nodeSources;
			else
				node = null;
			nodeSources = null;
		}

		return source;
	}

	/**
	 * Bypass the specified operation that lies on the chain of operations
	 * of the supplied source image. If the operations are based on multisource,
	 * the first source will be used
	 * @param source source image
	 * @param node operation that we are looking for
	 * @return new modified source without the specified operation
	 */
	public static RenderedImage bypassNode(
		RenderedImage source,
		RenderedOp node) {
		if (!(source instanceof RenderedOp))
			return null;

		if (node == null)
			return source;

		// go down the hierarchy and find out whether the operation has been done already
		RenderedOp nodeTemp = (RenderedOp) source;
		RenderedOp nodeChild = null;
		Object nodeSources = null;

		while (nodeTemp != null) {
			if (nodeTemp.getNumSources() == 0)
				nodeSources = null;
			else
				nodeSources = nodeTemp.getSourceObject(0);

			// check whether this operation has been applied previously
			boolean found = false;
			// Nodes are matched by equals rather than by name.
			if (nodeTemp.equals(node))
				found = true;

			if (found) {
				Vector sinks = nodeTemp.getSinks();
				// Rewrite chain of nodes
				if (sinks != null)
					for (int i = 0; i < sinks.size(); i++) {
						RenderedOp nd = (RenderedOp) sinks.elementAt(i);
						nd.setSource(nodeSources, 0);
					}

				// no previous node, it means that we are deleting the root node
				if (nodeChild != null)
					return source;
				else
					return (RenderedImage) nodeSources;
			} else {
				nodeChild = nodeTemp;
			}

			// jump up to parent node (if available)
			if (nodeSources instanceof RenderedOp)
				nodeTemp = (RenderedOp) nodeSources;
			else
				nodeTemp = null;
			nodeSources = null;

		}

		return source;
	}

}

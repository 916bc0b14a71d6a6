/*
 * Builds a tree of ids from an adjacency table and searches it. build first makes one graph node
 * per id from 0 to size and links each to its listed children. It then grows a new tree
 * breadth-first from the given id, keeping only children that are not yet visited and whose
 * GameUtil.nodeCosts entry is at most the follower chain's minimum level. The visited flags on the
 * graph nodes are shared across the whole build, so each id enters the tree at most once. find
 * then walks the built tree depth-first.
 */
import java.util.Vector;

/**
 * <p>Description: 根据ID关系表构建的节点树</p>
 */
public final class NodeTree {
    public short id;    //该节点的ID
    private boolean visited = false;  //标识该节点是否已经访问过,不重复生成树枝
    public NodeTree parent;
    private NodeTree[] children;

    private NodeTree(short id) {
        this.id = id;
    }

    /**
     * Each vector element is a short[] holding a parent id followed by its child ids, and every id
     * must lie in 0..size or findById returns null. Example: rows {0,1,2} and {1,3}, size 3, id 0,
     * all costs within level: level one holds 1 and 2, level two holds 3, and node 3 has no row,
     * so the loop ends.
     */
    public static final NodeTree build(Vector vector,int size, short id) {
        NodeTree[] nodes = new NodeTree[size+1];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = new NodeTree((short)i);
        }

        for (int i = 0; i < vector.size(); i++) {

            short[] row = ( (short[])vector.elementAt(i));
            NodeTree t = findById(nodes, row[0]);

            if (row.length > 1) { //该节点有子节点
                t.children = new NodeTree[row.length - 1];
                for (int k = 0; k < t.children.length; k++) {
                    t.children[k] = findById(nodes, row[k + 1]);
                }
            }
        }
        // The root and every tree node are new objects apart from the graph table; only their ids
        // link back to it.
        NodeTree root = new NodeTree(id);
        boolean hasChild=true;
        NodeTree[] preLevelNodes = new NodeTree[1];
        int offset=0;
        int preNodeCount=0;
        preLevelNodes[0] = root;
        //逐层生成满足条件且未访问过的子节点
        while(hasChild)
        {
        	hasChild=false;
        	preNodeCount=0;        	
	        offset=0;
			for (int i = 0; i < preLevelNodes.length; i++) {
				NodeTree current = preLevelNodes[i];
				short perNodeId = current.id;
				NodeTree perNode = findById(nodes,perNodeId);
				int childCount = (perNode.children == null) ? 0 : perNode.children.length;
				int actualChildCount = 0;
				// This first pass only counts qualifying children, so the child array below can be
				// sized exactly.
				for (int k = 0; k < childCount; k++) {
					if (!perNode.children[k].visited) {
						if( GameUtil.followerChain.minFollowerLevel() >= GameUtil.nodeCosts[perNode.children[k].id] )
						{
							actualChildCount++;
						}
					}
				}
				childCount=actualChildCount;
				
				if(actualChildCount>0)
				{
					hasChild=true;
					
					String msg=new StringBuffer().append("创建id:").append(current.id).append("的树").toString();
					NodeTree t = findById(nodes, perNodeId);
					// Marking the parent keeps a later cycle from adding it again as another
					// node's child.
					t.visited=true;
					int childIndex=0;
					if (childCount != 0) {
					current.children = new NodeTree[childCount];
		                for (int k = 0; k < t.children.length; k++) {
		                    if (t.children[k].visited==false) {
		                    	if( GameUtil.followerChain.minFollowerLevel() >= GameUtil.nodeCosts[t.children[k].id] )
		                    	{
		                    		// Marking the child here means a node reachable from several
		                    		// parents joins under the first one reached in this level's
		                    		// order.
		                    		t.children[k].visited=true;
			                    	current.children[childIndex] = new NodeTree(t.children[k].id);
						            current.children[childIndex].parent = current;
			                    	childIndex++;
		                    	}
		                    }
		                }
		            }
		            
				}
				offset+=childCount;
			}
			NodeTree[] subNodes = new NodeTree[offset];
			int index=0;
			for (int i = 0; i < preLevelNodes.length; i++) {
				if (preLevelNodes[i].children!=null) {
					int childrenCount = preLevelNodes[i].children.length;
					for (int k = 0; k < childrenCount; k++) {
						subNodes[index]=preLevelNodes[i].children[k];
						index++;
					}
				}
			}
			preLevelNodes=subNodes;
		}

        return root;
    }

    public final NodeTree find(int id) {
        if (this.id == id) {
            return this;
        }

        if (children == null) {
            return null;
        }
        for (int i = 0; i < children.length; i++) {
            NodeTree t;
            if ( (t = children[i].find(id)) != null) {
                return t;
            }
        }
        return null;
    }

    private static final NodeTree findById(NodeTree[] trees, int id) {
        for (int i = 0; i < trees.length; i++) {
            if (trees[i].id == id) {
                return trees[i];
            }
        }
        return null;
    }

}

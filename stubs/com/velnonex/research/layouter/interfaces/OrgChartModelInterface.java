// Stand-in for the designer's layouters (com.velnonex.research.layouter), which are not in the tree and no registry serves;
// an organisation chart.
package com.velnonex.research.layouter.interfaces;

public interface OrgChartModelInterface extends ModelInterface {
}

package kr.ac.daldator.delab.util

import org.apache.spark.rdd.RDD

/**
  * Cluster evaluation metrics such as normalized cut
  * can be implemented for benchmark and enhancement
  * of performance of cluster algorithms
  */
object ClusterEvaluation {

  /**
    *
    * @param verticesWithClusterId RDD of vertices which have attributes of
    *                              cluster id denoted as Long
    * @param edges                 RDD of edges which are tuple of two Long vertices
    * @return RDD of tuple which is associated with id of cluster and its ncut value
    */
  def calculate_ncut(
                      verticesWithClusterId: RDD[(Long, Long)], edges: RDD[(Long, Long)]
                    ): RDD[(Long, Double)] = {

    // Endpoints missing from verticesWithClusterId get cluster id -2.
    val edgesWithCid = edges
      .leftOuterJoin(verticesWithClusterId)
      // (srcId, dstId) -> (dstId, (srcId, srcCid))
      .map { case (srcId, (dstId, srcCidOption)) => (dstId, (srcId, srcCidOption.getOrElse(-2L))) }
      .leftOuterJoin(verticesWithClusterId)
      // (srcId, dstId, srcCid, dstCid)
      .map { case (dstId, ((srcId, srcCid), dstCidOption)) => (srcId, dstId, srcCid, dstCidOption.getOrElse(-2L)) }

    // Edges to unclustered (-2) vertices also count as cut.
    val edgesCanBeCut = edgesWithCid
      .filter { case (_, _, srcCid, dstCid) => srcCid != dstCid }

    // (cid, numEdgesCanBeCut)
    val numEdgesCanBeCutForEachCluster = edgesCanBeCut
      .flatMap { case (srcId, dstId, srcCid, dstCid) =>
        // A cut edge counts once for the cluster on each side.
        Seq((srcCid, 1), (dstCid, 1))
      }
      .filter{case (cid, _) => cid != -2}
      .reduceByKey(_ + _)

    val totalDegreeForEachCluster = edgesWithCid
      .flatMap { case (srcId, dstId, srcCid, dstCid) =>
        Seq((srcCid, 1), (dstCid, 1))
      }
      .filter{case (cid, _) => cid != -2}
      .reduceByKey(_ + _)

    // Inner join drops clusters with no cut edges, so a cluster with ncut 0 is absent from the
    // result. Example: total degree 10 with 3 cut edge ends gives 0.3.
    totalDegreeForEachCluster
      .join(numEdgesCanBeCutForEachCluster)
      // (cid, ncut)
      .map { case (cid, (totalDegree, numEdgesCanBeCut)) =>
        (cid, numEdgesCanBeCut.toDouble / totalDegree)
      }
  }

  /**
    * The smaller, the better
    *
    * @param clusters            clusters with vertices
    * @param neighborsOfVertices neighbor lists of all vertices
    * @return sum of normalized cuts of given clusters
    */
  def calculateNCuts(
                      clusters: Array[(Long, Iterable[Long])],
                      neighborsOfVertices: Array[(Long, Iterable[Long])]
                    ): Double = {
    var totNcut = 0.0
    for (i <- clusters.indices) {
      val cid = clusters(i)._1

      /*
      vertices which are not belong to any cluster have -2
       */
      if (cid != -2) {
        /*
        in here, we assume that graph is undirected
        only with this assumption, the degree of vertex is valid
         */
        var totDegree = 0
        var cutEdge = 0

        val clusterVertices = clusters(i)._2.toArray

        for (j <- clusterVertices.indices) {
          // Vertex ids are used as array positions, so each id must fit in an Int and equal its
          // entry's index.
          val v = clusterVertices(j).toInt

          totDegree += neighborsOfVertices(v)._2.size

          val neighborsOfV = neighborsOfVertices(v)._2.toArray
          for (k <- neighborsOfV.indices) {
            if (!clusterVertices.contains(neighborsOfV(k)))
              cutEdge += 1
          }
        }

        // An empty cluster, or one with no neighbors, adds 0.0 rather than NaN (0.0 / 0).
        if (totDegree > 0)
          totNcut += cutEdge.toDouble / totDegree
      }
    }

    totNcut
  }
}

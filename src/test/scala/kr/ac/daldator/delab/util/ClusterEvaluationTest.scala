/*
 * Checks the Ncut computations of ClusterEvaluation on two triangles joined by edge (3, 4), plus
 * vertex 7 hanging off 6. It checks the per-cluster RDD version and the array version that sums
 * over clusters.
 */
package kr.ac.daldator.delab.util

import org.apache.spark.{SparkConf, SparkContext}
import org.junit.Assert._
import org.junit.Test

class ClusterEvaluationTest {

  // clusters 1 = {1, 2, 3} and 4 = {4, 5, 6}; vertex 7 is in no cluster
  private val edges = Seq((1L, 2L), (2L, 3L), (1L, 3L), (3L, 4L), (4L, 5L), (5L, 6L), (4L, 6L), (6L, 7L))
  private val clusters = Seq((1L, Seq(1L, 2L, 3L)), (4L, Seq(4L, 5L, 6L)), (-2L, Seq(7L)))

  @Test
  def ncutIsCutEdgesOverTotalDegreeOfEachCluster(): Unit = {
    val sc = SparkContext.getOrCreate(new SparkConf().setMaster("local[2]").setAppName("ClusterEvaluationTest"))
    try {
      // 7 has no cluster id, so its edge to 6 is cut
      val verticesWithCid = sc.parallelize(clusters.filter(_._1 != -2L).flatMap { case (cid, vs) => vs.map((_, cid)) })
      val ncut = ClusterEvaluation.calculate_ncut(verticesWithCid, sc.parallelize(edges)).collect().toMap
      // Cluster 1 has degrees 2 + 2 + 3 = 7 and one cut edge, (3, 4). Cluster 4 has degrees 3 + 2
      // + 3 = 8 and cuts (3, 4) and (6, 7).
      assertEquals(Map(1L -> 1.0 / 7, 4L -> 2.0 / 8), ncut)
    } finally {
      sc.stop()
    }
  }

  @Test
  def calculateNCutsSumsOverClustersButTheUnclustered(): Unit = {
    // neighbour lists indexed by vertex id
    val neighbors = (0L to 7L).map(v => (v, edges.collect {
      case (s, d) if s == v => d
      case (s, d) if d == v => s
    }: Iterable[Long])).toArray
    // The total equals the two real clusters' Ncuts, so the entry with id -2 adds nothing.
    val total = ClusterEvaluation.calculateNCuts(clusters.toArray[(Long, Iterable[Long])], neighbors)
    assertEquals(1.0 / 7 + 2.0 / 8, total, 1e-12)
  }
}

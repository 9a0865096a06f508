package kr.ac.daldator.delab.graph

import java.nio.file.Files

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.graphx.{Graph, GraphLoader}
import org.junit.Assert._
import org.junit.{After, Test}

class DELScanTest {

  private val sc = SparkContext.getOrCreate(new SparkConf().setMaster("local[2]").setAppName("DELScanTest"))

  // cliques 1-4 and 5-8, hub 9 between 4 and 5, outlier 10 beside 1
  private val graph = GraphLoader.edgeListFile(sc, "data/example.txt", false, 2)

  @After
  def stop(): Unit = sc.stop()

  @Test
  def storedEdgeSimilaritiesGiveTheSameClusters(): Unit = {
    val dir = Files.createTempDirectory("delscan").toString
    val delScan = DELScan.DELScanFromGraphX(graph, 2, 0.01)
    delScan.storeEdgeSimilarity(dir + "/es")
    val reloaded = DELScan.DELScanFromEdgeSimilarityFile(sc, dir + "/es", 2, 0.01)
    val clusters = delScan.getVIDsWithClusterID(0.7, 2).collect().toSeq.sorted
    assertEquals((1L to 4L).map((_, 1L)) ++ (5L to 8L).map((_, 5L)), clusters)
    assertEquals(clusters, reloaded.getVIDsWithClusterID(0.7, 2).collect().toSeq.sorted)

    // (2, 3) lies in two triangles and its ends have degree 3: (2 + 2) / sqrt(4 * 4)
    DELScan.DELScanFromGraphX(graph, 2, 0.01, dir + "/es2").storeEdgeSimilarityAsText()
    assertTrue(sc.textFile(dir + "/es2.txt").collect().contains("(2,3,1.0)"))
  }

  @Test
  def bothTriangleCountingBranchesGiveTheSameSimilarities(): Unit = {
    // ids reversed (id to 11 - id) swap the numbers of distinct sources and destinations
    val reversed = Graph.fromEdges(graph.edges.map(e => e.copy(srcId = 11 - e.srcId, dstId = 11 - e.dstId)), 1)
    val delScan = DELScan.DELScanFromGraphX(graph, 2, 0.01)
    val delScanReversed = DELScan.DELScanFromGraphX(reversed, 2, 0.01)
    assertNotEquals(delScan.shuffling, delScanReversed.shuffling)

    val similarities = delScan.edge_similarity.collect().toSeq.sorted
    val similaritiesReversed = delScanReversed.edge_similarity
      .map { case (src, dst, similarity) => (11 - dst, 11 - src, similarity) }.collect().toSeq.sorted
    assertEquals(similarities, similaritiesReversed)
    assertEquals(15, similarities.size)
    // (1, 2): two triangles, degrees 4 and 3
    assertEquals(4 / math.sqrt(5 * 4), similarities.find(_._1 == 1L).get._3, 1e-12)
  }

  @Test
  def duplicateEdgesAndBorderVertexBesideTwoCores(): Unit = {
    // each edge listed in both directions gives the same similarities as listed once
    val both = Graph.fromEdges(graph.edges.flatMap(e => Seq(e, e.copy(srcId = e.dstId, dstId = e.srcId))), 1)
    assertEquals(DELScan.DELScanFromGraphX(graph, 2, 0.01).edge_similarity.collect().toSeq.sorted,
      DELScan.DELScanFromGraphX(both, 2, 0.01).edge_similarity.collect().toSeq.sorted)

    // 1-5 form a 5-clique; 6 beside the cores 1 and 2 has two eps-neighbours, too few for mu 3
    val clique = for (x <- 1L to 5L; y <- x + 1 to 5L) yield (x, y)
    val border = Graph.fromEdgeTuples(sc.parallelize(clique ++ Seq((1L, 6L), (2L, 6L))), 1)
    assertEquals((1L to 6L).map((_, 1L)),
      DELScan.DELScanFromGraphX(border, 2, 0.01).getVIDsWithClusterID(0.5, 3).collect().toSeq.sorted)
  }
}

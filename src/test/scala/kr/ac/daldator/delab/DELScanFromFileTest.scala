/*
 * Runs DELScanFromFile.main on the example graph in a local Spark context, captures everything it
 * prints, and checks the cluster count, average Ncut, timing line, vertex-to-cluster pairs, and
 * hub and outlier lists. Spark reads the master and app name from system properties. Each run
 * stops the shared context so the next test gets a new one.
 */
package kr.ac.daldator.delab

import java.io.ByteArrayOutputStream

import org.apache.spark.SparkContext
import org.junit.Assert._
import org.junit.Test

class DELScanFromFileTest {

  private def run(args: String*): Seq[String] = {
    System.setProperty("spark.master", "local[2]")
    System.setProperty("spark.app.name", "DELScanFromFileTest")
    val out = new ByteArrayOutputStream()
    try {
      Console.withOut(out) {
        DELScanFromFile.main(args.toArray)
      }
    } finally {
      // Stopped even when main throws, so the next test's getOrCreate does not get back a failed
      // context.
      SparkContext.getOrCreate().stop()
    }
    out.toString.split("\n").map(_.trim).toSeq
  }

  @Test
  def clustersHubAndOutlierOfExampleGraph(): Unit = {
    // data/example.txt: cliques 1-4 and 5-8, hub 9 between 4 and 5, outlier 10 beside 1
    val lines = run("--num-partitions", "2", "0.7", "0.01", "data/example.txt")

    assertTrue(lines.contains("numClusters: 2"))
    // cut edge ends over total degree: 2 / 14 for cluster 1, 1 / 13 for cluster 5
    val averageNcuts = lines.find(_.startsWith("Average Ncuts: ")).get.stripPrefix("Average Ncuts: ").toDouble
    assertEquals((2.0 / 14 + 1.0 / 13) / 2, averageNcuts, 1e-9)
    assertTrue(lines.exists(_.matches("start -> Clustering End: \\d+ ms")))
    assertEquals((1 to 4).map("1\t" + _) ++ (5 to 8).map("5\t" + _), lines.filter(_.matches("\\d+\t\\d+")).sorted)
    assertEquals(Seq("#Hub: 1", "9", "#Outlier: 1", "10"), lines.takeRight(4))
  }

  @Test
  def noCutEdgeWhenNoEdgeExceedsEpsilon(): Unit = {
    val lines = run("--num-partitions", "2", "1.5", "0.01", "data/example.txt")
    assertTrue(lines.contains("numClusters: 0"))
    // With epsilon 1.5 nothing is clustered: the hub list prints an empty line, all ten vertices
    // are outliers, and the last line, holding the outlier ids, is skipped.
    assertEquals(Seq("#Hub: 0", "", "#Outlier: 10"), lines.takeRight(4).take(3))
  }
}

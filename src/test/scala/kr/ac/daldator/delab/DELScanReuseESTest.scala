/*
 * Starts an in-process HDFS under target/minidfs and points Spark's default file system and
 * spark.delscan.hdfs at it. It then runs DELScanReuseES twice on the same input. The first run
 * finds no stored edge similarities and writes them; the second must find and reuse them. Both
 * runs must print the same results, so their order matters.
 */
package kr.ac.daldator.delab

import java.io.{ByteArrayOutputStream, File}

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.hdfs.MiniDFSCluster
import org.apache.spark.SparkContext
import org.junit.Assert._
import org.junit.Test

class DELScanReuseESTest {

  private def run(args: Array[String]): Seq[String] = {
    val out = new ByteArrayOutputStream()
    try {
      Console.withOut(out) { DELScanReuseES.main(args) }
    } finally {
      SparkContext.getOrCreate().stop()
    }
    out.toString.split("\n").map(_.trim).toSeq
  }

  @Test
  def storesEdgeSimilaritiesOnHdfsThenReusesThem(): Unit = {
    val conf = new Configuration()
    conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, new File("target/minidfs").getAbsolutePath)
    val cluster = new MiniDFSCluster.Builder(conf).format(true).build()
    try {
      val hdfs = cluster.getFileSystem.getUri.toString
      System.setProperty("spark.master", "local[2]")
      System.setProperty("spark.app.name", "DELScanReuseESTest")
      System.setProperty("spark.hadoop.fs.defaultFS", hdfs)
      System.setProperty("spark.delscan.hdfs", hdfs)
      // Given as a file URI so the input is read from local disk even though the default file
      // system is now HDFS.
      val args = Array("0.7", "0.01", new File("data/example.txt").toURI.toString)

      val first = run(args)
      assertTrue(first.contains("example.txt's edge similarity file is not founded"))
      // Stored under the user's HDFS home directory as the input's file name plus ".es".
      val stored = new Path("/user/" + System.getProperty("user.name") + "/example.txt.es")
      assertTrue(cluster.getFileSystem.exists(stored))

      val second = run(args)
      assertTrue(second.contains("example.txt's edge similarity file is founded"))
      val results = Seq("Average Ncuts: ", "numClusters: ", "#Hub: ", "#Outlier: ")
      for (key <- results) {
        assertEquals(first.filter(_.startsWith(key)), second.filter(_.startsWith(key)))
      }
      assertTrue(second.contains("numClusters: 2"))
      assertTrue(second.contains("#Hub: 1"))
      assertTrue(second.contains("#Outlier: 1"))
    } finally {
      // Cleared so later tests in the same JVM do not point at an HDFS that is shut down.
      Seq("spark.hadoop.fs.defaultFS", "spark.delscan.hdfs").foreach(System.clearProperty)
      cluster.shutdown()
    }
  }
}

package kr.ac.daldator.delab.graph

import org.apache.spark.{SparkConf, SparkContext}
import org.junit.Assert._
import org.junit.Test

class ConnectedComponentTest {

  @Test
  def labelsEachVertexWithSmallestIdOfItsComponent(): Unit = {
    val sc = SparkContext.getOrCreate(new SparkConf().setMaster("local[2]").setAppName("ConnectedComponentTest"))
    try {
      // the chain 9 - 3 - 7 - 2 - 8 - 1 - 6 takes several rounds to carry 1 to its far end
      val chain = Seq(9L, 3L, 7L, 2L, 8L, 1L, 6L)
      val oneWay = chain.zip(chain.tail) :+ ((20L, 11L))
      val edges = sc.parallelize(oneWay.flatMap { case (s, d) => Seq((s, d), (d, s)) })

      val expected = chain.map((_, 1L)) ++ Seq((11L, 11L), (20L, 11L))
      // with no forced rounds the rounds go on until the labels settle
      for (cc <- Seq(ConnectedComponent.connectedComponent(edges), ConnectedComponent.connectedComponent(edges, 0))) {
        assertEquals(expected.sorted, cc.collect().toSeq.sorted)
      }
    } finally {
      sc.stop()
    }
  }
}
